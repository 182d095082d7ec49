/*
 * Signs byte data as Base64-encoded CMS signed data through BouncyCastle and checks such
 * signatures. One of the Init methods must run first: it loads a PKCS#12 or JKS key store, picks
 * the signing alias and fills the private key, signing certificate and certificate store that
 * SignMsg reads. SignFile builds a string from the Base64 MD5 digest of the data plus a caller
 * message and signs that string. The static VerifySignfile methods rebuild the same string and
 * pass it, with the signature, to CMS.verifySignature. Failures surface as MessageSignException
 * with a code naming the failed step.
 */
package com.obrenor.server.tools;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

/**
 * BouncyCastle 签名/验签</BR> <b>该类实现电子签名和验证签名
 *
 */

public class MessageSign 
{

    KeyStore ksin=null;
    
    String m_alias=null;
    
    String m_password=null;

    PrivateKey priv=null;
    
    Certificate storecert=null;

    Certificate[] certChain=null;
    
    /**
     * Filled by the Init methods and wrapped by certs. Entries are appended, not replaced, so each
     * Init call adds to what earlier calls stored.
     */
    ArrayList certList=new ArrayList();

	CertStore certs=null;

    PublicKey pub=null;

	/**
	 * Base error codes. Each stepwise method starts from one of these and adds one per step, so a
	 * code such as 1003 names the step that failed. 6001 means a length argument exceeds its
	 * array.
	 */
	static int lenerror=6001;
   
	static int initerror=1000;
   
	static int SignError=2000;

/*
* 注册BouncyCastle提供者
*/
    static
    {
		// Registers the provider only when none named BC is present, so loading this class again
		// or alongside others does not add it twice.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
    }

/**
* Initialize pfx file
* @param pkcs12 p12 file
* @param pkcs12len p12file 长度
* @param password password
*/
    public void InitP12(byte[] pkcs12,int pkcs12len ,String password) throws MessageSignException
    {
		//取得PKCS12-keystore文件
		if (pkcs12.length<pkcs12len)
		{
			// Reached when pkcs12len exceeds the array length. The check runs before any parsing.
			int ErrorCode=lenerror;
			String errormsg="长度参数太长";
		    throw new MessageSignException(errormsg+"出错",ErrorCode);
		}

		int ErrorCode=initerror;
		String errormsg="";
		byte[] p12=null;

        try
        {
			// Step codes run from 1001 for decoding up to 1010 for the public key. The catch
			// reports whichever code and errormsg were set last.
			ErrorCode++;
			errormsg="p12数据base64解码";
			int p12len=0;
			// Input whose first byte is 'M' is treated as Base64 text, and only its first
			// pkcs12len bytes are decoded. Any other input is used as raw bytes of that length. An
			// empty array fails here with code 1001.
			if (pkcs12[0]=='M')
			{
				ByteArrayInputStream pkcs12Stream=new ByteArrayInputStream(pkcs12,0,pkcs12len);
				byte[] pkcs12Bytes=new byte[pkcs12len];
				pkcs12Stream.read(pkcs12Bytes,0,pkcs12len);
					
				p12=Base64.decode(pkcs12Bytes);
				p12len=p12.length;
			}
			else
			{
				p12=pkcs12;
				p12len=pkcs12len;
			}
			
			ErrorCode++;
			errormsg="keystore得到实例";			
			ksin=KeyStore.getInstance("PKCS12","BC");

			ErrorCode++;
			errormsg="装入keystore";
            ksin.load(new ByteArrayInputStream(p12,0,p12len),password.toCharArray());

			ErrorCode++;
			errormsg="得到key的描述";
            Enumeration  en=ksin.aliases();
            // Takes the first alias that holds a key entry; entries that hold only a certificate
            // are skipped.
            while( en.hasMoreElements()) {
                String alias=(String)en.nextElement();
                if (ksin.isKeyEntry(alias)) {
                    m_alias=alias;
                    break;
                }
            }

			ErrorCode++;
			errormsg="查找密钥";

            // With no key entry, this throws code 1005. The catch below rethrows it with "出错"
            // appended to the message.
            if ( (m_alias==null) ) {
                throw new MessageSignException(errormsg,ErrorCode);
            }
			ErrorCode++;
			errormsg="得到证书链";

            certChain=ksin.getCertificateChain(m_alias);
   			
			// Drops each certificate whose issuer DN equals its subject DN, so self-issued
			// certificates are not put into the certificate store that is added to signatures.
			for(int i=0;i<certChain.length;i++)
            {
                if (! (((X509Certificate)certChain[i]).getIssuerDN().equals(
                        ((X509Certificate)certChain[i]).getSubjectDN())))
					certList.add(certChain[i]);
            }
   
			ErrorCode++;
			errormsg="得到证书库";
            certs=CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(certList),
				"BC");
				
			ErrorCode++;
			errormsg="得到"+this.m_alias+"私钥";
			// The key store password also unlocks the key entry.
			this.priv=(PrivateKey)ksin.getKey(m_alias,password.toCharArray());

			ErrorCode++;
			errormsg="得到"+this.m_alias+"签名证书";
			this.storecert=ksin.getCertificate(m_alias);

			ErrorCode++;
			errormsg="得到"+this.m_alias+"公钥";
			this.pub=ksin.getCertificate(m_alias).getPublicKey();
        } catch ( Exception e ) {
			e.printStackTrace();
        	throw new MessageSignException(errormsg+"出错",ErrorCode);
        }
    }

/**
* Initialize pfx file
* @param pkcs12 p12 file
* @param password pfx file's password
*/
    public void InitP12(byte[] pkcs12,String password) throws MessageSignException
    {

		// Same steps and codes as the length-checked overload, but decodes or loads the whole
		// array.
		int ErrorCode=initerror;
		String errormsg="";
		//取得PKCS12-keystore文件
		byte[] p12=null;

        try        
        {
			ErrorCode++;
			errormsg="p12数据base64解码";
			if (pkcs12[0]=='M')
			{	
				p12=Base64.decode(pkcs12);
			}
			else p12=pkcs12;
			
			ErrorCode++;
			errormsg="keystore得到实例";			
			ksin=KeyStore.getInstance("PKCS12","BC");

			ErrorCode++;
			errormsg="装入keystore";
    		ksin.load(new ByteArrayInputStream(p12),password.toCharArray());

			ErrorCode++;
			errormsg="得到key的描述";
            Enumeration  en=ksin.aliases();
            while( en.hasMoreElements()) {
                String alias=(String)en.nextElement();
                if (ksin.isKeyEntry(alias)) {
                    m_alias=alias;
                    break;
                }
            }

			ErrorCode++;
			errormsg="查找密钥";

            if ( (m_alias==null) ) {
                throw new MessageSignException(errormsg,ErrorCode);
            }
			ErrorCode++;
			errormsg="得到证书链";

			certChain=ksin.getCertificateChain(m_alias);

			for(int i=0;i<certChain.length;i++) {
		    	if (! (((X509Certificate)certChain[i]).getIssuerDN().equals(
			            ((X509Certificate)certChain[i]).getSubjectDN())))
					certList.add(certChain[i]);
			}
   
			ErrorCode++;
			errormsg="得到证书库";
			certs=CertStore.getInstance("Collection",
			new CollectionCertStoreParameters(certList),
			"BC");
				
			ErrorCode++;
			errormsg="得到"+this.m_alias+"私钥";
			this.priv=(PrivateKey)ksin.getKey(m_alias,password.toCharArray());

			ErrorCode++;
			errormsg="得到"+this.m_alias+"签名证书";
			this.storecert=ksin.getCertificate(m_alias);

			ErrorCode++;
			errormsg="得到"+this.m_alias+"公钥";
			this.pub=ksin.getCertificate(m_alias).getPublicKey();
        } catch ( Exception e ) {
			e.printStackTrace();
        	throw new MessageSignException(errormsg+"出错",ErrorCode);
        }
    }

/**
* Initialize ketstore file
* @param KeyString keystore 
* @param keyalias alias in keystore 
* @param password keystore's password

*/
    public void InitKeyStore(byte[] KeyString,String keyalias,String password) throws MessageSignException
    {
		int ErrorCode=initerror;
		String errormsg="";
		byte[] p12=null;

        try
        {
			ErrorCode++;
			errormsg="p12数据base64解码";
			if (KeyString[0]=='M')
			{	
				p12=Base64.decode(KeyString);
			}
			else p12=KeyString;
			
			ErrorCode++;
			errormsg="keystore得到实例";			
			// No provider is named here, so the first registered provider that supports jks is
			// used, unlike the PKCS12 loaders, which ask for BC.
			ksin=KeyStore.getInstance("jks");

			ErrorCode++;
			errormsg="装入keystore";
    		ksin.load(new ByteArrayInputStream(p12),password.toCharArray());

			// Both increments skip codes 1004 and 1005, which have no step here because the caller
			// supplies the alias. The chain step therefore reports 1006, as it does in InitP12.
			ErrorCode++;
			ErrorCode++;
			m_alias=keyalias;
			ErrorCode++;
			errormsg="得到证书链";


			// Every certificate of the chain is added, self-issued ones included. For an alias
			// without a chain, getCertificateChain returns null and the loop fails with code 1006.
			certChain=ksin.getCertificateChain(m_alias);
			for(int i=0;i<certChain.length;i++)
		    certList.add(certChain[i]);
	
			ErrorCode++;
			errormsg="得到证书库";
    		certs=CertStore.getInstance("Collection",
              	new CollectionCertStoreParameters(certList),
                "BC");
				
			ErrorCode++;
			errormsg="得到"+this.m_alias+"私钥";
			this.priv=(PrivateKey)ksin.getKey(m_alias,password.toCharArray());

			ErrorCode++;
			errormsg="得到"+this.m_alias+"签名证书";
			this.storecert=ksin.getCertificate(m_alias);

			ErrorCode++;
			errormsg="得到"+this.m_alias+"公钥";
			this.pub=ksin.getCertificate(m_alias).getPublicKey();
        } catch ( Exception e ) {
        	throw new MessageSignException(errormsg+"出错",ErrorCode);
        }
    }


    /**
     * 对指定的明文数据进行签名
     *
     * @param Msg 需要进行签名的明文
     * @return String 签名密文
     */
    public String SignMsg(byte[] Msg) throws MessageSignException
    {
		// Needs priv, storecert and certs from an Init call. Codes run from 2001 to 2007.
		int ErrorCode=SignError;
		String errormsg="";
        try {
        	
			ErrorCode++;
			errormsg="产生签名对象";
			CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();

			ErrorCode++;
			errormsg="增加私钥和证书";
			// The signature digest is SHA-256, apart from the MD5 that SignFile uses to build its
			// input text.
			signGen.addSigner(priv, (X509Certificate)this.storecert, CMSSignedDataGenerator.DIGEST_SHA256);

			ErrorCode++;
			errormsg="增加证书组";
			signGen.addCertificatesAndCRLs(this.certs);

			ErrorCode++;
			errormsg="处理被签名数据";
			CMSProcessable  content = new CMSProcessableByteArray(Msg);

			ErrorCode++;
			errormsg="签名数据产生";
			CMSSignedData signedData = signGen.generate(content, "BC");
				
			ErrorCode++;
			errormsg="得到签名数据";
    		byte[] signeddata = signedData.getEncoded(); 

			ErrorCode++;
			errormsg="签名数据base64编码";
			// The DER encoding is Base64 encoded. Base64 output is ASCII, so the String reads the
			// same under any ASCII-compatible default charset.
			return new String(Base64.encode(signeddata));
        }
        catch (Exception ex) {
        	ex.printStackTrace();
			throw new MessageSignException(errormsg+"出错",ErrorCode);
        }
    }
  


 


	/**
	 * 对数据的MD5摘要(Base64)与msg拼接后进行签名
	 *
	 * @param filedata 数据
	 * @param filedatalen 数据长度
	 * @param msg 附加信息
	 * @return 签名结果(Base64)
	 */
	public  String SignFile(byte[] filedata,int filedatalen, String msg)throws MessageSignException
	{

		// Rejects a filedatalen larger than the array with code 6001 before hashing.
		if (filedata.length<filedatalen)
		{
			int ErrorCode=lenerror;
			String errormsg="长度参数太长";
		    throw new MessageSignException(errormsg+"出错",ErrorCode);
		}

		String tmpbuf=null;
		// Hashing steps use codes 3001 to 3004. Errors inside the final SignMsg call carry
		// SignMsg's own 2000-range codes.
		int ErrorCode=3000;
		String errormsg="";

           try{
			ErrorCode++;
			errormsg="创建md5hash";
			MD5Digest Digest =  new MD5Digest();

			ErrorCode++;
			errormsg="md5更新数据";
			Digest.update(filedata, 0,filedatalen);

			// MD5 output is 16 bytes, which Base64 turns into 24 characters ending in "==". The
			// signed text is those 24 characters followed by msg.
			byte[] t=new byte[16];
			ErrorCode++;
			errormsg="doFinal";
			Digest.doFinal(t,0);

			ErrorCode++;
			errormsg="Base64编码";
			byte[] dataencode=Base64.encode(t);
			// VerifySignfile must rebuild exactly this digest-plus-msg string, so the msg passed
			// there has to match the one used here.
			tmpbuf=(new String(dataencode)+msg);
			System.out.println("hashdata="+tmpbuf);

		}catch(Exception ex){
			throw new MessageSignException(errormsg+"出错",ErrorCode);
		}
		// tmpbuf becomes bytes through the default charset, the same conversion VerifySignfile
		// applies before verifying.
		return this.SignMsg(tmpbuf.getBytes());
	}

    /**
     * 对明文数据的MD5摘要(Base64)与msg拼接后进行签名
     *
     * @param filedata 明文
     * @param msg 附加信息
     * @return  String 签名密文
     */
	public  String SignFile(byte[] filedata,String msg)throws MessageSignException
	{
		// Same as the length-taking overload, but hashes the whole array.
		String tmpbuf=null;
		int ErrorCode=3000;
		String errormsg="";

           try{
			ErrorCode++;
			errormsg="创建md5hash";
			MD5Digest Digest =  new MD5Digest();

			ErrorCode++;
			errormsg="md5更新数据";
			Digest.update(filedata, 0,filedata.length);

			byte[] t=new byte[16];
			ErrorCode++;
			errormsg="doFinal";
			Digest.doFinal(t,0);

			ErrorCode++;
			errormsg="Base64编码";
			byte[] dataencode=Base64.encode(t);
			tmpbuf=(new String(dataencode)+msg);
			System.out.println("hashdata+"+tmpbuf);

		}catch(Exception ex){
			throw new MessageSignException(errormsg+"出错",ErrorCode);
		}
		return this.SignMsg(tmpbuf.getBytes());
	}


    /**
     * 验证指定明文数据的签名是否正确
     *
     * @param p7数据签名结果
     * @param filedata 原来的明文
     * @return true 验证成功,false 验证失败
     */
	public static boolean VerifySignfile(byte[] p7,int p7len, byte[] filedata,int filedatalen,String msg) 
					throws MessageSignException, CMSException
	{

		// If either length is larger than its array, the method fails with code 6001.
		if (p7.length<p7len||
		filedata.length<filedatalen )
		{
			int ErrorCode=lenerror;
			String errormsg="长度参数太长";
		    throw new MessageSignException(errormsg+"出错",ErrorCode);
		}

		boolean ret; 
	
		String tmpbuf=null;
		// Codes 4001 to 4004 cover the hashing. The CMS.verifySignature call sits outside the try,
		// so its exceptions reach the caller unwrapped.
		int ErrorCode=4000;
		String errormsg="";

		try{
			ErrorCode++; 
			errormsg="创建md5hash";
			MD5Digest Digest =  new MD5Digest();
	
			ErrorCode++;
			errormsg="md5更新数据";
			Digest.update(filedata, 0,filedatalen);
	
			byte[] t=new byte[16];
			ErrorCode++;
			errormsg="doFinal";
			Digest.doFinal(t,0);
	
			ErrorCode++;
			errormsg="Base64编码";
			byte[] dataencode=Base64.encode(t);
			// Rebuilds the exact string SignFile signed: the Base64 of the 16-byte MD5 of the
			// first filedatalen bytes of filedata, followed by msg.
			tmpbuf=(new String(dataencode)+msg);
	
		}catch(Exception ex){
			throw new MessageSignException(errormsg+"出错",ErrorCode);
		}
	
		System.out.println("signsource="+tmpbuf);

		// Only the first p7len bytes of p7 become the signature text. The boolean from
		// verifySignature is returned unchanged.
		ret=CMS.verifySignature(new String(p7,0,p7len),tmpbuf.getBytes());
		return ret;
	}


   /**
    * 验证指定明文数据的签名是否正确
    *
    * @param p7数据签名结果
    * @param filedata 原来的明文
    * @return true 验证成功,false 验证失败
    */
	public static boolean VerifySignfile(byte[] p7,byte[] filedata,String msg)
				throws MessageSignException, CMSException
	{

    	boolean ret;

    	String tmpbuf=null;
    	// Whole-array variant of the method above, with the same codes.
    	int ErrorCode=4000;
    	String errormsg="";
    
    	try{
    		ErrorCode++;
    		errormsg="创建md5hash";
    		MD5Digest Digest =  new MD5Digest();

    		ErrorCode++;
    		errormsg="md5更新数据";
    		Digest.update(filedata, 0,filedata.length);

    		byte[] t=new byte[16];
    		ErrorCode++;
    		errormsg="doFinal";
    		Digest.doFinal(t,0);

    		ErrorCode++;
    		errormsg="Base64编码";
    		byte[] dataencode=Base64.encode(t);
    		tmpbuf=(new String(dataencode)+msg);

    	}catch(Exception ex){
    		throw new MessageSignException(errormsg+"出错",ErrorCode);
    	}

    	System.out.println("signsource="+tmpbuf);

    	ret=CMS.verifySignature(new String(p7),tmpbuf.getBytes());
    	return ret;
	}
}
