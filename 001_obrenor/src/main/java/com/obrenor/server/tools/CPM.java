/*
 * Parses X.509 certificates from bare base64, PEM or DER bytes, and splits a certificate's subject
 * or issuer distinguished name into name and value pairs. parseCertificate chooses its decoding
 * path from the first byte of the input. getSubjectDn and getIssuerDn re-read the certificate
 * through the BC provider and return the name in string form. parseNames walks that string with
 * findPrincipal, which uses getNewString to remove escaping backslashes, and wraps the pairs in a
 * Names object. The static block registers the Bouncy Castle provider before any "BC" lookup is
 * made.
 */
package com.obrenor.server.tools;

import java.io.ByteArrayInputStream;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.DERString;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

//------------------------------------------
//说明:   证书解析工具类
//
//------------------------------------------

public class CPM {
	NameItem names[] = null;
	static {
		// The "BC" provider is needed by the DER branch of parseCertificate and by getSubjectDn
		// and getIssuerDn, so it is added here if it is not already installed.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/**
	 * 解析base64、PEM或DER编码的cert，成功时输出证书对象，失败时抛出异常
	 *
	 * @param bin_cert
	 * @return
	 * @throws CPMException
	 */
	public static X509Certificate parseCertificate(byte[] bin_cert)
			throws CPMException {
		byte[] bincert;
		X509Certificate cert = null;
		// bin_cert must hold at least one byte, because its first byte picks the format. A leading
		// 'M' is taken as bare base64: DER certificates begin with the SEQUENCE tag 0x30, and
		// base64 turns that byte into 'M'.
		if (bin_cert[0] == 'M') {
			bincert = Base64.decode(bin_cert);
			if (bincert == null) {
				throw new CPMException("base64decode error"); // base64转换错误
			}
			try {
				CertificateFactory cf = CertificateFactory
						.getInstance("X.509");
				cert = (X509Certificate) cf
						.generateCertificate(new ByteArrayInputStream(bincert));
			} catch (Exception e) {
				throw new CPMException("parse cert error"); // 解析证书错误
			}
		} else if (bin_cert[0] == 0x30) {
			try {
				CertificateFactory cf = CertificateFactory.getInstance("X.509",
						"BC");
				cert = (X509Certificate) cf
						.generateCertificate(new ByteArrayInputStream(bin_cert));
			} catch (Exception e) {
				throw new CPMException("parse cert error"); // 解析证书错误
			}
		} else {
			// Any other first byte is handled as PEM. The base64 body runs from the first 'M' up
			// to the next '-', which begins the END line.
			int i = 0, j = 0;
			for (i = 0; i < bin_cert.length; i++) {
				if (bin_cert[i] == 'M') {
					break;
				}
				
			}
			// If no 'M' appears anywhere, there is no base64 body to decode.
			if(i>=bin_cert.length)
			{
				throw new CPMException("invalide cert data "); // 非法的证书 
			}
			for (j = i; j < bin_cert.length; j++){
				if (bin_cert[j] == '-'){
					break;
				}
			}
			// If no '-' follows the body, the END marker is missing, so the body's extent cannot
			// be known.
			if(j>=bin_cert.length)
			{
				throw new CPMException("base64decode error"); // base64转换错误
			}
			// This copies bytes i to j-1, which is only the base64 text between the two markers.
			byte[] tmpbincert = new byte[j - i];
			for(int k = 0;k<j-i;k++)
			{
				tmpbincert[k] = bin_cert[i+k];
			}
			bincert = Base64.decode(tmpbincert);
			if (bincert == null) {
				throw new CPMException("base64decode error"); // base64转换错误
			}
			try {
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				cert = (X509Certificate) cf
						.generateCertificate(new ByteArrayInputStream(bincert));
			} catch (Exception e) {
				throw new CPMException("parse cert error"); // 解析证书错误
			}
		}

		return cert;
	}

	/**
	 * 解析字符串形式的cert，成功时输出证书对象，失败时抛出异常
	 *
	 * @param str_cert
	 * @return
	 * @throws CPMException
	 */
	public static X509Certificate parseCertificate(String str_cert)
			throws CPMException {
		// The string is turned into bytes so the same first-character rules of the byte version
		// apply.
		return parseCertificate(str_cert.getBytes());
	}

	// 去掉转义用的反斜杠
	private static String getNewString(String value) {
		int strlen = 0;
		char chars[] = value.toCharArray();
		char tmpchars[] = new char[value.length()];

		int i, j, k;
		strlen = chars.length;
		// k is 1 just after an escaping backslash, so the next character is copied as it stands,
		// even if it is another backslash. For example, a\,b becomes a,b, and a\\b becomes a\b. A
		// lone backslash at the end of the string is dropped.
		for (j = 0, i = 0, k = 0; i < strlen; i++) {
			if (k == 0) {
				if (chars[i] == '\\') {
					k = 1;
					continue;
				}
			} else {
				k = 0;
			}
			tmpchars[j++] = chars[i];
		}
		return String.copyValueOf(tmpchars, 0, j);
	}

	/**
	 * Works like findPrincipal but also accepts a double-quoted value. For TEL="1,2", O=x read
	 * from 0, the '=' is at 3 and the quote at 4, and the closing quote is found at 8. That gives
	 * {"TEL","1,2"} with toindex 10.
	 */
	private static String[] findStr(String buffer, int fromindex, int toindex[]) {
		if (fromindex > buffer.length()) {
			return null;
		}
		String tmpbuf[];

		int pos = 0;

		pos = buffer.indexOf('=', fromindex);
		tmpbuf = new String[2];
		tmpbuf[0] = (String.copyValueOf(buffer.toCharArray(), fromindex, pos
				- fromindex)).trim();
		// Spaces after '=' are skipped, so pos+1 is the first character of the value.
		while (buffer.charAt(pos + 1) == ' ') {
			pos++;
		}
		// 支持tel=",,,"
		if (buffer.charAt(pos + 1) == '"') {
		     int pos1=buffer.indexOf('"',pos+2);
		     if(pos1<=0 && buffer.charAt(pos + 1) != ','){
		         return null;
		     }
		     tmpbuf[1] = (String.copyValueOf(buffer.toCharArray(), pos + 2,
						pos1-pos-2)).trim();
		        // Adding 2 skips both the closing quote and the comma that follows it.
		        toindex[0] = pos1 + 2;
			}
		else 
		{
		int pos1 = pos;
		// A comma with a backslash in front of it is part of the value, so the search goes on to
		// the next comma.
		do{
			pos1=buffer.indexOf(',', pos1+1);
	     }while(pos1>0 && buffer.charAt(pos1-1) == '\\');
		String tmpValue=null;
		// If no comma is left, the value runs to the end of the buffer.
		if(pos1<=0) pos1 = buffer.length();
		tmpValue = String.copyValueOf(buffer.toCharArray(), pos + 1, pos1 - pos - 1);
		{
			tmpbuf[1] = (getNewString(tmpValue.trim()));
			toindex[0] = pos1 + 1;
		}
		}
		return tmpbuf;
	}

	/**
	 * Reads one name=value pair starting at fromindex and stores the index just past its closing
	 * comma in toindex[0]. A comma preceded by a backslash does not end the value. For example,
	 * "CN=a\,b, O=x" from 0 gives {"CN","a,b"} with toindex 8, then {"O","x"} with toindex 13.
	 * Gives null when no name=value pair is left, as for an empty name.
	 */
	private static String[] findPrincipal(String buffer, int fromindex,
			int toindex[]) {
		if (fromindex > buffer.length()) {
			return null;
		}
		String tmpbuf[];

		int pos = 0;

		pos = buffer.indexOf('=', fromindex);
		if (pos < 0) {
			return null;
		}
		tmpbuf = new String[2];
		tmpbuf[0] = (String.copyValueOf(buffer.toCharArray(), fromindex, pos
				- fromindex)).trim();
		// Moving pos over the spaces makes pos+1 the first character of the value.
		while (buffer.charAt(pos + 1) == ' ') {
			pos++;
		}
			int pos1 = pos;
			// 跳过转义的逗号
			do{
				pos1=buffer.indexOf(',', pos1+1);
		     }while(pos1>0 && buffer.charAt(pos1-1) == '\\');
			String tmpValue=null;
			if(pos1<=0) pos1 = buffer.length();
			tmpValue = String.copyValueOf(buffer.toCharArray(), pos + 1, pos1 - pos
					- 1);
				tmpbuf[1] = (getNewString(tmpValue.trim()));
				// For the last pair, toindex becomes length+1. The next call's fromindex is then
				// greater than the length, so that call returns null and ends parseNames' loop.
				toindex[0] = pos1 + 1;
		return tmpbuf;
	}

	/**
	 * 输出证书的主题，如果错误，输出null
	 *
	 * @param cert
	 * @return
	 */
	public static String getSubjectDn(X509Certificate cert) {
		if (cert == null)
			return null;
		try {
			// The certificate is rebuilt from its encoding through BC, so the DN string comes from
			// BC's certificate class, whatever provider made cert. Any failure gives null.
			CertificateFactory cf = CertificateFactory
					.getInstance("X.509", "BC");
			X509Certificate x509cert = (X509Certificate) cf
					.generateCertificate(new ByteArrayInputStream(cert
							.getEncoded()));
			return x509cert.getSubjectDN().toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 输出证书颁发者，如果错误，输出null
	 *
	 * @param cert
	 * @return
	 */
	public static String getIssuerDn(X509Certificate cert) {
		if (cert == null)
			return null;
		try {
			CertificateFactory cf = CertificateFactory
					.getInstance("X.509", "BC");
			X509Certificate x509cert = (X509Certificate) cf
					.generateCertificate(new ByteArrayInputStream(cert
							.getEncoded()));
			return x509cert.getIssuerDN().toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 解析Names，出错时弹出null
	 *
	 * @param dn
	 * @return
	 */
	public static Names parseNames(String dn) {
		if (dn == null) {
			return null;
		}
		// At most 50 pairs are kept; anything after the fiftieth is ignored.
		NameItem item[] = new NameItem[50];
		NameItem retitem[] = null;
		String strtmp[];
		int pos = 0;
		int topos[] = new int[1];

		int i = 0;
		for (i = 0; i < 50; i++) {
			strtmp = findPrincipal(dn, pos, topos);
			pos = topos[0];
			if (strtmp == null) {
				break;
			}
			item[i] = new NameItem(strtmp[0], strtmp[1]);

		}
		// After the loop, i is the number of pairs read: the index where findPrincipal returned
		// null, or 50. For example, "CN=a, O=b" gives i = 2.
		retitem = new NameItem[i];
		for (int j = 0; j < i; j++) {
			// The pairs are copied into an array of exactly i slots, so Names holds no null
			// entries.
			retitem[j] = new NameItem(item[j].getName(), item[j].getValue());
		}
		return new Names(retitem);
	}

	/**
	 * Names列表中的每项都是线性关系时才可以用该函数
	 *
	 * @param cert
	 * @return
	 */
	public static Names getSubjectNames(X509Certificate cert) {
		return parseNames(getSubjectDn(cert));
	}

	/**
	 * Names列表中的每项都是线性关系时才可以用该函数
	 *
	 * @param cert
	 * @return
	 */
	public static Names getIssuerNames(X509Certificate cert) {
		return parseNames(getIssuerDn(cert));
	}

	static String GetMulString(DERString derstr) {
		return null;
	}

	static Names getX509Name(X509Certificate cert, int index) {
		return null;
	}

	/**
	 * Same result as getSubjectNames.
	 *
	 * @param cert
	 * @return
	 */
	public static Names getSubjectNamesN(X509Certificate cert) {
		return parseNames(getSubjectDn(cert));
	}

	/**
	 * Gives the same result as getIssuerNames.
	 */
	public static Names getIssuerNamesN(X509Certificate cert) {
		return parseNames(getIssuerDn(cert));
	}

}
