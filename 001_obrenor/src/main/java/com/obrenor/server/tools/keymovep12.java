/*
 * Copies certificate and key entries from one keystore into another and writes the merged result
 * back over the destination file. Both stores load first from (type, file, password) argument
 * triples. Each source alias missing from the destination is copied, and the destination is stored
 * last with its own password.
 */
package com.obrenor.server.tools;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.Enumeration;

/**
 * 该程序把源密钥库中的证书和密钥条目复制到目标密钥库
 *
 */

public class keymovep12 {
	public static void main(String[] args)
	throws Throwable{
	java.security.Security.addProvider(new com.sun.net.ssl.internal.ssl.Provider());
		if (args.length < 6){
			System.out.println("Usage: keymovep12 <source> <destination> where\n <source> and <destination> are <storetype> <keystore> <password>\n");
			System.exit(0);
		}
		FileInputStream in = new FileInputStream(args[1]);
		KeyStore ksin = KeyStore.getInstance(args[0]);
		char[] pwin = args[2].toCharArray();
		// An empty password argument becomes null before load.
		if(pwin.length == 0)
			pwin = null;
		ksin.load(in, pwin);
		in.close();

		in = new FileInputStream(args[4]);
		KeyStore ksout = KeyStore.getInstance(args[3]);
		char[] pwout = args[5].toCharArray();
		if(pwout.length == 0)
			pwout = null;
		ksout.load(in, pwout);
		in.close();

		Enumeration en = ksin.aliases();
		while(en.hasMoreElements()){
			String alias = (String)en.nextElement();
			// Aliases already present are reported and left unchanged, never overwritten.
			if(ksout.containsAlias(alias))
				System.out.println(args[4] + " alreadycontains " + alias);
			else{
			if(ksin.isCertificateEntry(alias)){
				System.out.println("importing certificate " + alias);
				ksout.setCertificateEntry(alias, ksin.getCertificate(alias));
			}
			if(ksin.isKeyEntry(alias)){
				System.out.println("importing key " + alias);
				// The key is read with the source password and protected again with the
				// destination password.
				ksout.setKeyEntry(alias, ksin.getKey(alias, pwin), pwout, ksin.getCertificateChain(alias));
			}
			}
		}

		FileOutputStream out = new FileOutputStream(args[4]);
		ksout.store(out, pwout);
		out.close();

		System.exit(0);
}
}
