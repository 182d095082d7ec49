/*
 * Provides static helpers that check signatures and read fields from Base64-encoded X.509
 * certificates, plus one that asks a remote service for a certificate by serial number, using the
 * DataPacket and NameValuePair wire format. Each method reports failure through its return value
 * (-1, or false for getCertSerialNumber) and stores a message in one static field that
 * getLastError returns; a successful call never clears it, so the message is only meaningful right
 * after a failure. Results go back by appending to caller-supplied StringBuffers. The certificate
 * text that VerifySignMessage appends is the same Base64 form the other certificate methods
 * decode.
 */
package com.obrenor.server.tools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.ParsingException;
import sun.security.pkcs.SignerInfo;

public class ZJYD {
   /**
    * Shared by all methods and all callers; each failure overwrites the previous message.
    */
   static String m_strLastErr;
   /**
    * Extension identifiers passed to getExtensionValue in getInfoFromCertificate.
    */
   static String m_opId = "2.16.156.1.6.10.3";
   static String m_orgId = "2.16.156.1.6.10.4";

   public static String getLastError() {
       return m_strLastErr;
   }

   public static void ZJYD_err(String err) {
       m_strLastErr = err;
   }

   //验证签名结果串，并返回签名者证书和签名值
   public static int VerifySignMessage (String SignedMsgStr, String ToSignMsg, StringBuffer certificate, 
           StringBuffer SignedMsg) {
	   if (SignedMsgStr == null) {
           ZJYD_err("签名结果串为空值");
		   return -1;
	   }

	   if (ToSignMsg == null) {
           ZJYD_err("要签名的信息为空值");
		   return -1;
	   }

	   //验证签名结果串与原文
	   try {
		   // A false result and any exception both end in -1, so the PKCS#7 parsing below only
		   // runs on a string that already passed this check. The original text is turned into
		   // bytes with the platform default charset, so the signer must have encoded it the same
		   // way.
		   boolean ret =SVM.verifySignature(SignedMsgStr, ToSignMsg.getBytes());
		   if(ret == false) {
               ZJYD_err("验证签名失败");//验证签名结果失败
			   return -1;
		   }
       } catch (Exception e) {
           ZJYD_err(new StringBuffer("验证签名异常退出:").append(e.getMessage()).toString());//验证签名结果失败
		   return -1;
	   }

       byte decodedBytes[]          = null;
       PKCS7 pkcs7                  = null;
       SignerInfo signerInfo[]      = null;
       byte byteSignedMsg[]         = null;
       Certificate cert             = null;

       //对签名结果进行解码
       try {
           // The same Base64 string that was just verified is decoded again to pull out the signer
           // details.
           decodedBytes = (new BASE64Decoder()).decodeBuffer(SignedMsgStr);
       } catch (IOException e) {
           ZJYD_err(new StringBuffer("签名结果串解码失败:").append(e.getMessage()).toString());
           return -1;
       }

       //解析PKCS7
       try {
           pkcs7 = new PKCS7(decodedBytes);
       } catch (ParsingException e) {
           ZJYD_err(new StringBuffer("创建PKCS7失败:").append(e.getMessage()).toString());
           return -1;
       }

       signerInfo = pkcs7.getSignerInfos();

       // Zero signers and several signers are both rejected, so index 0 below always names the
       // single signer.
       if (signerInfo.length != 1) {
           ZJYD_err("由于签名者信息无法确认, 签名有误");
           return -1;
       }

       byteSignedMsg = signerInfo[0].getEncryptedDigest();

       // SignedMsg is filled before the certificate is extracted, so on a later -1 return it
       // already holds the signature value while certificate may still be empty.
       SignedMsg.append((new BASE64Encoder()).encodeBuffer(byteSignedMsg));

       try {
           // Looks up the signer's certificate inside the same PKCS#7 structure; the certificate
           // must be embedded there for this step to succeed.
           cert = signerInfo[0].getCertificate(pkcs7);
       } catch (IOException e) {
           ZJYD_err(new StringBuffer("从P7包中获得证书失败:").append(e.getMessage()).toString());
           return -1;
       }

       try {
           certificate.append((new BASE64Encoder()).encodeBuffer(cert.getEncoded()));
       } catch (CertificateEncodingException e) {
           ZJYD_err(new StringBuffer("输出编码后的证书失败:").append(e.getMessage()).toString());
           return -1;
       }
	return 0;
   }

   //从证书扩展中获取操作员ID和企业ID
   public static int getInfoFromCertificate(String certificate, StringBuffer op_id, StringBuffer org_id) {
	   // An empty string is rejected here, before any decoding is tried.
	   if(certificate == null || certificate.length() <= 0 ) {
           ZJYD_err("证书信息为空值");
		   return -1;
	   }

       byte decodedBytes[]     = null;
       X509Certificate x509    = null;
       ByteArrayInputStream bais       = null;
       CertificateFactory cf           = null;

       //对签名结果进行解码
       try {
           decodedBytes = (new BASE64Decoder()).decodeBuffer(certificate);
       } catch (IOException e) {
           ZJYD_err(new StringBuffer("签名结果串解码失败:").append(e.getMessage()).toString());
           return -1;
       }

       //得到证书
       bais = new ByteArrayInputStream(decodedBytes);

       try {
           cf = CertificateFactory.getInstance("X.509");
       } catch (CertificateException e) {
           ZJYD_err(new StringBuffer("产生X509证书库实例失败:").append(e.getMessage()).toString());
           return -1;
       }

       // Reads certificates one after another until the decoded bytes run out and keeps only the
       // last one; if the input decodes to no bytes, x509 stays null and the extension lookup
       // below throws, which its catch turns into -1.
       while (bais.available() > 0) {
           try {
               x509 = (X509Certificate) cf.generateCertificate(bais);
           } catch (CertificateException e) {
               ZJYD_err(new StringBuffer("产生证书失败:").append(e.getMessage()).toString());
               return -1;
           }
       }

       try{
           // getExtensionValue returns the DER-encoded extension bytes, and the first two
           // characters are dropped before appending. A missing extension returns null, and the
           // resulting exception is caught and reported as -1.
           op_id.append((new String(x509.getExtensionValue(m_opId))).substring(2));
       } catch(Exception e) {
           ZJYD_err(new StringBuffer("获取证书中的OPERID失败,可能证书签发模板有误:").append(e.getMessage()).toString());
           return -1;
       }

       try {
            // Same extraction as the operator ID, with the second identifier; op_id has already
            // been appended if this step fails.
            org_id.append((new String(x509.getExtensionValue(m_orgId))).substring(2));
       }catch(Exception e) {
           ZJYD_err(new StringBuffer("获取证书中的企业ID失败,可能证书签发模板有误:").append(e.getMessage()).toString());
           return -1;
       }
        
	return 0;
   }

    public static boolean getCertSerialNumber(String certificate, StringBuffer certSerialNumber){
	   if(certificate == null || certificate.length() <= 0 ) {
           ZJYD_err("证书信息为空值");
		   return false;
	   }
       
       byte decodedBytes[]     = null;
       X509Certificate x509    = null;
       ByteArrayInputStream bais       = null;
       CertificateFactory cf           = null;

       //对签名结果进行解码
       try {
           decodedBytes = (new BASE64Decoder()).decodeBuffer(certificate);
       } catch (IOException e) {
           ZJYD_err(new StringBuffer("签名结果串解码失败:").append(e.getMessage()).toString());
           return false;
       }

       //得到证书
       bais = new ByteArrayInputStream(decodedBytes);

       try {
           cf = CertificateFactory.getInstance("X.509");
       } catch (CertificateException e) {
           ZJYD_err(new StringBuffer("产生X509证书库实例失败:").append(e.getMessage()).toString());
           return false;
       }

       // As in getInfoFromCertificate, only the last certificate in the decoded bytes is used.
       while (bais.available() > 0) {
           try {
               x509 = (X509Certificate) cf.generateCertificate(bais);
           } catch (CertificateException e) {
               ZJYD_err(new StringBuffer("产生证书失败:").append(e.getMessage()).toString());
               return false;
           }
        }
       // Covers input that decodes to no certificate bytes, so the loop never ran.
       if (x509 == null) {
           ZJYD_err("证书信息为空值");
           return false;
       }
       // The serial number is written as uppercase hexadecimal with no leading zeros; for example,
       // serial 255 becomes FF and serial 4096 becomes 1000.
       certSerialNumber.append(x509.getSerialNumber().toString(16).toUpperCase());
       return true;
    }
    
    //根据证书序列号向RA服务查询证书
   public static int getCertBySerialNumber(String ip, int port, String serialNumber, StringBuffer certificate ) {
       DataPacket dp = null;    // request packet
       DataPacket dp2 = null;   // response packet

       Socket client;
       try {
           // Every return after this point closes the socket first, and close failures are
           // ignored.
           client = new Socket(ip, port);
       } catch (UnknownHostException e) {
           ZJYD_err(new StringBuffer("网络通讯错误，无法建立连接:").append(e.getMessage()).toString());
           return -1;
       } catch (IOException e) {
           ZJYD_err(new StringBuffer("连接RA服务失败:").append(e.getMessage()).toString());
           return -1;
       }
       dp = new DataPacket();       
       // The request carries three name-value pairs; NVRepository.add keeps duplicates and order,
       // so they go out in this order after the 8-byte header.
       dp.getNVRepository().add(new NameValuePair("OPERATION", "Query"));
       dp.getNVRepository().add(new NameValuePair("SQL_TEMPLATE_FILENAME", "raSelectCertBySerialNumber"));       
       dp.getNVRepository().add(new NameValuePair("CERT_SERIALNUMBER", serialNumber));
       try {
           dp.serialize(client.getOutputStream());
       } catch (IOException e) {
           ZJYD_err(new StringBuffer("向RA服务发送请求时出现网络通讯错误:").append(e.getMessage()).toString());
           try {
               client.close();
           } catch (IOException e1) {
           }
           return -1;
       }
       
       try {
           // getInstance returns null when the announced length is out of range, and that case is
           // turned into an IOException so that it shares the read-failure handling below.
           dp2 = DataPacket.getInstance(client.getInputStream());
           if (dp2 == null) {
               throw new IOException("数据包长度无效");
           }
       } catch (IOException e) {
           ZJYD_err(new StringBuffer("接收RA服务返回数据出错:").append(e.getMessage()).toString());
           try {
               client.close();
           } catch (IOException e1) {
           }
           return -1;
       }
       //根据返回值处理结果
       String countFromApp;
       countFromApp = DataPacket.getValue("SQL_RECORDS_COUNT", dp2);           
       // Success needs both a zero status and a record count. Otherwise the error message uses the
       // service's error text, which getValue returns as null when that pair is absent or empty.
       if ((dp2.getStatus() == 0) && (countFromApp != null)) {
           // Only a count of exactly one, or a negative count, falls through to read the
           // certificate; 0 and anything above 1 are reported as failures.
           int nRet= Integer.parseInt(countFromApp);
           if(nRet > 1) {
               ZJYD_err(new StringBuffer("系统中存在多张" ).append(nRet).append(")相同序列号[" ).append(serialNumber).append("]的证书").toString());
               try {
                   client.close();
               } catch (IOException ex) {
               }               
               return -1;
           }
           if(nRet == 0) {
               ZJYD_err(new StringBuffer("系统中没有序列号为[" ).append(serialNumber).append("]的证书").toString());
               try {
                   client.close();
               } catch (IOException ex) {
               }               
               return -1;
           }
       } else {
           ZJYD_err(new StringBuffer("系统错误:").append(DataPacket.getValue("QM_RETURN_ERROR_INFO", dp2)).toString());
           try {
               client.close();
           } catch (IOException ex) {
           }
           return -1;
       }
       // The certificate is taken from the first CERT_SIGN_BUF pair in the response, matched by
       // name without regard to case.
       String cert = DataPacket.getValue("CERT_SIGN_BUF", dp2);
       certificate.append(cert);
       try {
           client.close();
       } catch (IOException ex) {
       }
       return 0; 
   }
   
   //使用给定证书以MD5withRSA验证签名
   public static int VerifySignMessage_Ex (String certificate, String SignedMsg, String ToSignMsg) {
	   // The certificate argument itself is not null-checked here; only the signature and the
	   // original text are.
	   if (SignedMsg == null) {
           ZJYD_err("签名结果为空值");
		   return -1;
	   }

	   if (ToSignMsg == null) {
           ZJYD_err("要签名的信息为空值");
		   return -1;
	   }

       byte decodedBytes[]     = null;
       Certificate cert        = null;
       ByteArrayInputStream bais       = null;
       CertificateFactory cf           = null;

       //对签名结果进行解码
       try {
           // Decodes the Base64 certificate text, the same form that VerifySignMessage and
           // getCertBySerialNumber append.
           decodedBytes = (new BASE64Decoder()).decodeBuffer(certificate);
       } catch (IOException e) {
           ZJYD_err(new StringBuffer("签名结果串解码失败:").append(e.getMessage()).toString());
           return -1;
       }

       //得到证书
       bais = new ByteArrayInputStream(decodedBytes);

       try {
           cf = CertificateFactory.getInstance("X.509");
       } catch (CertificateException e) {
           ZJYD_err(new StringBuffer("产生X509证书实例失败:").append(e.getMessage()).toString());
           return -1;
       }

       // Keeps the last certificate when the decoded bytes hold more than one.
       while (bais.available() > 0) {
           try {
               cert = cf.generateCertificate(bais);
           } catch (CertificateException e) {
               ZJYD_err(new StringBuffer("产生证书失败:").append(e.getMessage()).toString());
               return -1;
           }
       }
       if (cert == null) {
           ZJYD_err("证书信息为空值");
           return -1;
       }
       Signature signature = null;
       boolean rtnSign = false;

       try {
           // The algorithm is fixed to MD5withRSA, so the signature must have been made that way
           // with the matching RSA private key.
           signature = Signature.getInstance("MD5withRSA");
       } catch (NoSuchAlgorithmException e) {
           ZJYD_err(new StringBuffer("签名算法不正确:").append(e.getMessage()).toString());
           return -1;
       }

       try {
           // initVerify must come before update and verify; Signature rejects those calls on an
           // object that has not been initialized.
           PublicKey pub = cert.getPublicKey();
           signature.initVerify(pub);
       } catch (InvalidKeyException e) {
           ZJYD_err(new StringBuffer("初始化证书失败:").append(e.getMessage()).toString());
           return -1;
       }

       try {
           // The platform default charset is used again here, so the text must be byte-identical
           // to what was signed.
           signature.update(ToSignMsg.getBytes());
       } catch (SignatureException e) {
           ZJYD_err(new StringBuffer("设置签名原文失败:").append(e.getMessage()).toString());
           return -1;
       }

        // 开始进行验证签名
       try {
          // SignedMsg is the raw signature value in Base64, such as the one VerifySignMessage
          // appends, not a PKCS#7 package; a decode failure is reported by the IOException branch.
          byte sigBytes[] = (new BASE64Decoder()).decodeBuffer(SignedMsg);
          rtnSign = signature.verify(sigBytes);
          if (rtnSign) {
              return 0;//验证签名正确;
          } else {
              ZJYD_err("签名不正确");
              return -1;
          }
       } catch (SignatureException e) {
           ZJYD_err(new StringBuffer("验证签名出现异常:").append(e.getMessage()).toString());
           return -1;
       } catch (IOException e) {
           ZJYD_err(new StringBuffer("签名结果解码失败:").append(e.getMessage()).toString());
           return -1;
       }
   }
}
