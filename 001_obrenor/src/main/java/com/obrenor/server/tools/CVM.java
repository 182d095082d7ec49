/*
 * Checks X.509 client certificates against a set of trusted CA certificates and a CRL. Each
 * constructor and each CVMInit gathers CA certificates, from files or from a license through
 * CKCert, plus an optional local CRL file, and then calls CVMinit. CVMinit either takes the local
 * CRL or fetches one from a URL. Downloaded CRLs are cached by URL in a static table that all
 * instances share. verifyCertificate then looks for a CA whose key verifies the certificate,
 * checks the certificate's validity period, and looks it up in the CRL, downloading a fresh CRL
 * when the one it holds is outside its update window.
 */
package com.obrenor.server.tools;

import com.obrenor.util.StringSplit;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

//------------------------------------------
//说明:   证书校验管理工具类
//
//------------------------------------------

public class CVM {
	/**
	 * Status codes returned by verifyCertificate.
	 */
	public final int CS_VALID = 1;
	public final int CS_PENDING = 2;
	public final int CS_EXPIRED = 3;
	public final int CS_CRL_EXPIRED = 4;
	public final int CS_REVOCATION_UNKNOWN = 5;
	public final int CS_REVOKED = 6;
	public final int CS_BAD_SIGNATURE = 7;
	/**
	 * Trusted CA certificates. When this is null, verifyCertificate returns CS_BAD_SIGNATURE for
	 * every certificate.
	 */
	Collection cvmcerts = null;
	/**
	 * URL used to fetch the CRL again when it is out of date; null means only the CRL given at
	 * setup is used.
	 */
	String cvmcrlurl = null;
	String cvmocsp = null;
	/**
	 * The CRL in use. verifyCertificate may replace it after a successful refresh.
	 */
	X509CRL cvmcrl = null;
	/**
	 * Shared lock for the cache update in verifyCertificate.
	 */
	private static String m_lock = new String();
	/**
	 * CRLs keyed by URL and shared by all instances. CVMinit reuses a cached entry instead of
	 * downloading, and the cached entry skips the date and signature checks that a new download
	 * gets.
	 */
	private static Hashtable cvmcertcrl = new Hashtable();
	static {
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/**
	 * 载入证书文件，出错时抛出异常，没有证书时返回null
	 * 
	 * @param filenames
	 * @return
	 */
	public static Collection loadCerts(String filenames[])
			throws CVMException {
		// Null entries are skipped. Each file adds only its first certificate, because
		// generateCertificate reads one certificate from the stream.
		Collection c = new Vector();
		try {
			for (int i = 0; i < filenames.length; i++) {
				if (filenames[i] != null) {
					try (FileInputStream fis = new FileInputStream(filenames[i])) {
						CertificateFactory cf = CertificateFactory
								.getInstance("X.509");
						Certificate cert = cf.generateCertificate(fis);
						c.add(cert);
					}
				}
			}
		} catch (Exception e) {
			throw new CVMException("load pkcs7 error");
		}
		if (c.size() == 0) {
			return null;
		}
		return c;
	}

	public static Collection loadCerts(String filenames1)
			throws CVMException {
		// Paths are separated by '#', for example "a.cer#b.cer". Each file is read with the BC
		// provider and adds its first certificate. An empty result gives null.
		String filenames[] = StringSplit.Split(filenames1, "#");
		Collection c = new Vector();
		try {
			for (int i = 0; i < filenames.length; i++) {
				if (filenames[i] != null) {
					try (FileInputStream fis = new FileInputStream(filenames[i])) {
						CertificateFactory cf = CertificateFactory.getInstance(
								"X.509", "BC");
						Certificate cert = cf.generateCertificate(fis);
						c.add(cert);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new CVMException("load pkcs7 error");
		}
		if (c.size() == 0) {
			return null;
		}
		return c;
	}

	/**
	 * 载入证书，不抛出异常
	 * 
	 * @param pem_file
	 * @return
	 */
	public static Collection loadCertsPEM(String pem_file) {
		Vector v = new Vector();
		try (FileInputStream fis = new FileInputStream(pem_file)) {
			BufferedInputStream bis = new BufferedInputStream(
					fis);

			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			// Certificates are read one after another until the buffered stream reports nothing
			// left. A parse error ends the loop, but the certificates read before it are kept.
			while (bis.available() > 0) {

				Certificate cert = cf.generateCertificate(bis);
				v.add(cert);
			}
		} catch (Exception e) {
		}
		if (v.size() == 0)
			v = null;
		return v;
	}

	/**
	 * CRL写入文件，出错时抛出异常
	 * 
	 * @param crl
	 * @param filename
	 */
	public static void SaveCRLToFile(X509CRL crl, String filename)
			throws CVMException {

		try {
			// The empty-name CVMException is caught by the outer catch and thrown again with the
			// general save message.
			if (filename == null || filename.length() == 0)
				throw new CVMException("文件名不能为空");
			try (FileOutputStream fos = new FileOutputStream(filename)) {
				fos.write(crl.getEncoded());
			}
		} catch (Exception e) {
			throw new CVMException("保存crl到文件出错");

		}
	}

	/**
	 * 抛出异常时，输出null
	 * 
	 * @param der_file
	 * @return
	 */
	public static X509CRL loadCRLFile(String der_file) {
		X509CRL crl = null;
		try (FileInputStream fis = new FileInputStream(der_file)) {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			crl = (X509CRL) cf.generateCRL(fis);

		} catch (Exception e) {
			return null;
		}
		return crl;
	}

	/**
	 * 下载CRL，失败时重试一次，错误时弹出null
	 * 
	 * @param urlstr
	 * @return
	 */
	public static X509CRL loadCRLURL(String urlstr)
			throws CVMException {
		X509CRL crl = null;
		try {
			System.out.println("loadcrl");
			URL url = new URL(urlstr);

			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			try (InputStream in = url.openStream()) {
				crl = (X509CRL) cf.generateCRL(in);
			}

		} catch (Exception e) {

			System.out.println("下载CRL出错:" + e.getMessage());
			System.out.println("重新下载一次.");
			// The second attempt repeats the first with no pause; null is returned only when both
			// attempts fail.
			try {
				URL url = new URL(urlstr);
				CertificateFactory cf = CertificateFactory.getInstance("X.509");

				try (InputStream in = url.openStream()) {
					crl = (X509CRL) cf.generateCRL(in);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				return null;
			}
		}
		return crl;
	}

	/**
	 * 当前时间在crl有效期内时返回true
	 * 
	 * @param crl
	 * @return
	 */
	public static boolean CheckCrlExpired(X509CRL crl) {
		// Gives true when thisUpdate <= now <= nextUpdate. The CRL must carry a nextUpdate date,
		// since it is compared directly. For example, a CRL issued yesterday with nextUpdate
		// tomorrow gives true.
		Date beforedate = crl.getThisUpdate();
		Date lastdate = crl.getNextUpdate();
		Date nowdate = new Date();

		if (nowdate.before(beforedate) || nowdate.after(lastdate))
		{
			if (nowdate.equals(lastdate)) // 当前时间等于截止时间，则认为有效
				return true;
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 当前时间在证书有效期内时返回true
	 * 
	 * @param cert
	 * @return
	 */
	public static boolean CheckCertExpired(X509Certificate cert) {
		// Gives true when notBefore <= now <= notAfter. A certificate whose notAfter is yesterday
		// gives false.
		Date beforedate = cert.getNotBefore();
		Date lastdate = cert.getNotAfter();
		Date nowdate = new Date();

		if (nowdate.before(beforedate) || nowdate.after(lastdate))
		{
			if (nowdate.equals(lastdate)) // 当前时间等于截止时间，则认为有效
				return true;
			return false;
		} else {
			return true;
		}
	}

	/**
	 * CVM的参数化函数初始化，抛出异常
	 * 
	 * @param certs
	 * @param crl1
	 * @param crl_url
	 * @param url_ocsp
	 */
	private void CVMinit(Collection certs, X509CRL crl1,
			String crl_url, String url_ocsp) throws CVMException {
		// With no URL, crl1 is used as it is. A null crl1 later makes verifyCertificate return
		// CS_VALID without any revocation check. With a URL, crl1 is not used: a cached CRL for
		// that URL is taken, or else a new one is downloaded.
		X509CRL crl = null;
		int loadcrlflag = 0;

		if (crl_url == null) {// 如果url为空，则crl1必须有值
			crl = crl1;
		} else {
			{
				X509CRL tmpcrl = null;
				tmpcrl = (X509CRL) cvmcertcrl.get(crl_url);
				if (tmpcrl == null) {
					crl = loadCRLURL(crl_url);
					if (crl == null) {
						throw new CVMException("下载 crl 出错 ");
					}
					loadcrlflag = 1;
				} else {
					crl = tmpcrl;
				}

			}
		}
		// check crl
		if (loadcrlflag == 1) {
			if (!CheckCrlExpired(crl)) {
				throw new CVMException("无效的 crl ");
			}
			// check crl sig
			if (!verifyCrlSignature(crl, certs)) {
				throw new CVMException("无效的 crl ");
			}
		}
		if (crl_url != null && loadcrlflag == 1) {
			cvmcertcrl.put(crl_url, crl);
			cvmcrl = crl;
		} else {
			cvmcrl = crl;
		}
		// Storing the URL lets verifyCertificate fetch the CRL again once it is out of date.
		cvmcrlurl = crl_url;
	}

	/**
	 * 使用证书集合中与crl颁发者匹配的证书校验crl签名，通过时返回true
	 * 
	 * @param crl
	 * @param certs
	 * @return
	 */
	private static boolean verifyCrlSignature(X509CRL crl, Collection certs) {
		// Tries every certificate whose subject equals the CRL issuer, so one wrong key
		// does not end the search.
		if (crl == null || certs == null) {
			return false;
		}
		Iterator iter = certs.iterator();
		while (iter.hasNext()) {
			X509Certificate cert1 = (X509Certificate) iter.next();
			if (cert1.getSubjectX500Principal().equals(
					crl.getIssuerX500Principal()) == true) {
				try {
					crl.verify(cert1.getPublicKey());
					return true;
				} catch (Exception e) {
					continue;
				}
			}
		}
		return false;
	}

	/**
	 * 使用证书集合初始化CVM类，参数为证书集合，本地crl，crl url,ocspurl，无用
	 * 
	 * @param certs
	 * @param crl1
	 * @param crl_url
	 * @param url_ocsp
	 * @throws CVMException
	 */
	public CVM(Collection certs, X509CRL crl1,
			String crl_url, String url_ocsp) throws CVMException {
		// CVMinit runs before CKCert.CheckCert. So the CRL is checked against certs even when
		// CheckCert then returns 0 and cvmcerts is set to null, which makes every later check
		// return CS_BAD_SIGNATURE.
		CVMinit(certs, crl1, crl_url, url_ocsp);
		if (CKCert.CheckCert(certs)== 0) {
			cvmcerts = null;
		} else {
			cvmcerts = certs;
		}
	}

	/**
	 * 使用license初始化CVM类，参数为license,crl文件，crl url, ocspurl
	 * 
	 * @param flag
	 * @param license
	 * @param x509_crl_file
	 * @param crl_url
	 * @param url_ocsp
	 * @throws CVMException
	 */
	public CVM(int flag, String license, String x509_crl_file,
			String crl_url, String url_ocsp) throws CVMException {
		X509CRL crl = null;

		if (x509_crl_file != null) {
			crl = loadCRLFile(x509_crl_file);
			// A local CRL file that fails to load is allowed only when a URL is given, and in that
			// case CVMinit takes the CRL from the URL.
			if (crl == null && crl_url == null)
				throw new CVMException("载入 crl 文件出错");
		}
		Collection certs = CKCert.GetLicenseCerts(license);
		CVMinit(certs, crl, crl_url, url_ocsp);
		// Certificates taken from the license are stored without the CKCert.CheckCert test used by
		// the file-based setups.
		cvmcerts = certs;
	}

	/**
	 * 使用license初始化CVM类，参数为license,crl文件，crl url, ocspurl
	 * 
	 * @param crl_url
	 * @param url_ocsp
	 * @throws CVMException
	 */

	public void CVMInit(int flag, String license, String x509_crl_file,
			String crl_url, String url_ocsp) throws CVMException {
		// Does the same work as the matching constructor, but on an existing instance, replacing
		// its certificates, CRL and CRL URL.
		X509CRL crl = null;

		if (x509_crl_file != null) {
			crl = loadCRLFile(x509_crl_file);
			if (crl == null && crl_url == null)
				throw new CVMException("载入 crl 文件出错");
		}
		Collection certs = CKCert.GetLicenseCerts(license);
		CVMinit(certs, crl, crl_url, url_ocsp);
		cvmcerts = certs;

	}

	/**
	 * 使用以#分隔的ca证书文件列表初始化，参数为证书文件列表，crl文件，crl url,ocspurl
	 * 
	 * @param p7_ca_file
	 * @param x509_crl_file
	 * @param crl_url
	 * @param url_ocsp
	 * @throws CVMException
	 */
	public CVM(String p7_ca_file, String x509_crl_file,
			String crl_url, String url_ocsp) throws CVMException {
		Collection certs = null;
		X509CRL crl = null;
		// p7_ca_file is a '#'-separated list of paths. If none yields a certificate, certs is null
		// when it reaches CVMinit and CKCert.CheckCert.
		certs = loadCerts(p7_ca_file);
		if (x509_crl_file != null) {
			crl = loadCRLFile(x509_crl_file);
			if (crl == null && crl_url == null)
				throw new CVMException("载入 crl 文件出错");
		}
		CVMinit(certs, crl, crl_url, url_ocsp);
		if (CKCert.CheckCert(certs)== 0) {
			cvmcerts = null;
		} else {
			cvmcerts = certs;
		}
	}

	/**
	 * 使用ca证书初始化，参数为证书文件，crl文件，crlurl，ocspurl
	 * 
	 * @param p7_ca_file
	 * @param x509_crl_file
	 * @param crl_url
	 * @param url_ocsp
	 * @throws CVMException
	 */
	public void CVMInit(String p7_ca_file, String x509_crl_file,
			String crl_url, String url_ocsp) throws CVMException {
		Collection certs = null;
		X509CRL crl = null;
		certs = loadCerts(p7_ca_file);
		if (x509_crl_file != null) {
			crl = loadCRLFile(x509_crl_file);
			if (crl == null && crl_url == null)
				throw new CVMException("载入 crl 文件出错");
		}
		CVMinit(certs, crl, crl_url, url_ocsp);
		if (CKCert.CheckCert(certs) == 0) {
			cvmcerts = null;
		} else {
			cvmcerts = certs;
		}
	}

	/**
	 * 使用配置路径初始化CVM,抛出异常
	 * 
	 * @param path
	 */
	public CVM(String path) throws CVMException {
		CVMConfigInfo cfg = new CVMConfigInfo(path);
		String tmp = CKCert.GetLicense(path);
		try {
			// If CKCert.GetLicense gives null, the CA files named in the configuration are used;
			// otherwise the license is used. Any failure, including a CVMException, is thrown
			// again as one general CVMException.
			if (tmp == null) {
				CVMInit(cfg.GetCACert(), cfg.GetCrlFile(), cfg
						.GetCrlUrl(), cfg.GetOcsp());
			} else {
				CVMInit(0, tmp, cfg.GetCrlFile(), cfg.GetCrlUrl(), cfg
						.GetOcsp());
			}
		} catch (Exception e) {
			throw new CVMException("创建cvm出错");
		}

	}

	/**
	 * 使用ca证书文件,crl文件，crl url,ocsp url初始化CVM
	 * 
	 * @param licence
	 * @param p7_ca_file
	 * @param x509_crl_file
	 * @param crl_url
	 * @param url_ocsp
	 * @throws CVMException
	 */
	public CVM(String licence, String p7_ca_file, String x509_crl_file,
			String crl_url, String url_ocsp) throws CVMException {
		Collection certs = null;
		X509CRL crl = null;
		certs = loadCerts(p7_ca_file);
		if (x509_crl_file != null) {
			crl = loadCRLFile(x509_crl_file);
			if (crl == null && crl_url == null)
				throw new CVMException("载入 crl 文件出错");
		}
		// Takes the same steps as the four-argument constructor with a CA file list.
		CVMinit(certs, crl, crl_url, url_ocsp);
		if (CKCert.CheckCert(certs)== 0) {
			cvmcerts = null;
		} else {
			cvmcerts = certs;
		}
	}

	/**
	 * 使用初始化后的CVM校验客户端证书
	 * 
	 * @param cert
	 * @return
	 * @throws CVMException
	 */
	public int verifyCertificate(X509Certificate cert) throws CVMException {
		X509CRL crl = null;
		// cert must not be null: this call throws before any status is worked out.
		cert.getSubjectDN().getName();
		int sigflag = 0;
		if (cvmcerts == null) {
			return CS_BAD_SIGNATURE;
		}
		// The issuer DN of cert is compared with each CA's subject DN, both formatted through CPM.
		// A CA whose key fails is skipped, so another CA with the same DN can still match.
		Iterator iter = cvmcerts.iterator();
		while (iter.hasNext()) {
			X509Certificate cert1 = (X509Certificate) iter.next();
			try {
				// If either DN lookup gives null, equals throws or returns false. A thrown
				// exception reaches the outer catch and gives CS_BAD_SIGNATURE.
				String issuerdn = CPM.getIssuerDn(cert);
				String subjectdn = CPM.getSubjectDn(cert1);
				if (issuerdn.equals(subjectdn) == true) {
					try {
						cert.verify(cert1.getPublicKey());
						sigflag = 1;
						break;
					} catch (Exception e) {
						continue;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return CS_BAD_SIGNATURE;
			}
		}
		if (sigflag == 0) {
			return CS_BAD_SIGNATURE;
		}
		try {
			// A certificate outside its validity period gives CS_EXPIRED, and so does one that is
			// not yet valid.
			cert.checkValidity();
		} catch (Exception e) {
			return CS_EXPIRED;
		}
		// With no CRL held, the result is CS_VALID when no URL is configured and
		// CS_REVOCATION_UNKNOWN otherwise.
		if (cvmcrl == null) {
			if (cvmcrlurl == null) {
				return CS_VALID;
			} else {
				return CS_REVOCATION_UNKNOWN;
			}
		} else {

			// If the held CRL is out of date and there is no URL, the result is CS_CRL_EXPIRED.
			// Otherwise a new download must be current and signed by a CA in cvmcerts. Any failure
			// gives CS_REVOCATION_UNKNOWN and keeps the old CRL, so the next call tries again.
			if (CheckCrlExpired(cvmcrl) == false) // 如果过期
			{
				System.out.println("crl 过期");
				if (cvmcrlurl == null) {
					return CS_CRL_EXPIRED;
				} else {

					System.out.println("装载crl:" + cvmcrlurl);
					crl = loadCRLURL(cvmcrlurl);
					if (crl == null) {
						System.out.println("从" + cvmcrlurl + "下装新的crl 失败");
						return CS_REVOCATION_UNKNOWN;
					} else {
						if (CheckCrlExpired(crl) == false) {

							System.out.println("从" + cvmcrlurl + "下装新的crl 已过期");
							return CS_REVOCATION_UNKNOWN;
						}
						if (!verifyCrlSignature(crl, cvmcerts)) {

							System.out.println("从" + cvmcrlurl + "下装新的crl 签名校验失败");
							return CS_REVOCATION_UNKNOWN;
						}

						// The cache entry is replaced under m_lock. Only this instance's cvmcrl
						// changes; other existing instances keep their own CRL, and instances
						// built later pick up the new one from the table.
						synchronized (m_lock) {
							cvmcertcrl.remove(cvmcrlurl);
							cvmcertcrl.put(cvmcrlurl, crl);

							cvmcrl = crl;
						}
					}
				}

			}

			// Revocation is checked only after the signature and validity checks pass, so a
			// revoked certificate that has expired reports CS_EXPIRED.
			if (cvmcrl.isRevoked(cert) == true) {
				return CS_REVOKED;
			}
		}
		return CS_VALID;

	}
}
