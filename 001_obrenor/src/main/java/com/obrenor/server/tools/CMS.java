/*
 * Parses base64-encoded DER CMS SignedData and uses the BouncyCastle provider to verify signatures
 * and pull out the signer certificate or the carried content. Every public method first goes
 * through parse. Parse builds a detached structure when the caller supplies the original bytes and
 * an encapsulated one when it passes null. Certificates are then looked up by each signer's
 * identifier among the certificates the p7 itself carries. No state is kept beyond the provider
 * registration, and decode and lookup failures come out as CMSException.
 */
package com.obrenor.server.tools;

import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

//------------------------------------------
//说明:   CMS签名数据(PKCS7 SignedData)解析与验签工具类
//        p7为DER编码的SignedData的base64，如MessageSign.SignMsg所返回
//------------------------------------------

public class CMS {
	static {
		// The lookups and verify calls below name "BC" and fail without it; an existing
		// registration is left as it is.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	private CMS() {}

	// 解码并解析p7，data不为null时为分离签名的原文
	private static CMSSignedData parse(String p7, byte[] data)
			throws CMSException {
		try {
			byte[] der = Base64.decode(p7);
			// Null data means the content must be inside the p7; otherwise the given bytes are the
			// detached content the signature covers.
			if (data == null) {
				return new CMSSignedData(der);
			}
			return new CMSSignedData(new CMSProcessableByteArray(data), der);
		} catch (Exception e) {
			// Bad base64 and malformed DER both end here, so callers get one exception type for
			// input that does not parse.
			throw new CMSException("parse p7 error: " + e.getMessage()); // 解析签名数据错误
		}
	}

	// 在p7所带的证书中找签名者的证书
	private static X509Certificate getCertificate(CMSSignedData signed,
			SignerInformation signer) throws CMSException {
		Collection certs;
		try {
			// Matches by the signer's SID within the p7's own certificate set only; no outside
			// store is consulted.
			certs = signed.getCertificatesAndCRLs("Collection", "BC")
					.getCertificates(signer.getSID());
		} catch (Exception e) {
			throw new CMSException("read p7 certificates error: " + e.getMessage());
		}
		if (certs.isEmpty()) {
			throw new CMSException("signer certificate not found"); // 没有签名者证书
		}
		// When several certificates match, the first the collection yields is used.
		return (X509Certificate) certs.iterator().next();
	}

	/**
	 * Only the first signer is read; any further signers are ignored.
	 */
	private static X509Certificate getFirstSignerCertificate(CMSSignedData signed)
			throws CMSException {
		Collection signers = signed.getSignerInfos().getSigners();
		if (signers.isEmpty()) {
			throw new CMSException("no signer"); // 没有签名者
		}
		return getCertificate(signed, (SignerInformation) signers.iterator().next());
	}

	/**
	 * 用p7中的证书验证每个签名者对data的签名，全部通过时返回true
	 */
	public static boolean verifySignature(String p7, byte[] data)
			throws CMSException {
		CMSSignedData signed = parse(p7, data);
		Collection signers = signed.getSignerInfos().getSigners();
		// A p7 with no signers gives false rather than an exception.
		if (signers.isEmpty()) {
			return false;
		}
		for (Object o : signers) {
			SignerInformation signer = (SignerInformation) o;
			// A signer whose certificate is absent makes getCertificate throw, so this case is an
			// exception, not false.
			X509Certificate cert = getCertificate(signed, signer);
			try {
				// Every signer must pass; the first failure ends the loop with false.
				if (!signer.verify(cert, "BC")) {
					return false;
				}
			} catch (CMSSignerDigestMismatchException e) {
				// The signature is well formed but covers other content, so this counts as a plain
				// failure, not an error.
				return false; // 摘要与原文不符
			} catch (Exception e) {
				throw new CMSException("verify p7 error: " + e.getMessage());
			}
		}
		return true;
	}

	/**
	 * 得到签名者证书，不验证签名
	 */
	public static X509Certificate getSignerCertificate(String p7, byte[] data)
			throws CMSException {
		// Passing data lets a caller read the signer of a detached p7; the signature is not
		// checked.
		return getFirstSignerCertificate(parse(p7, data));
	}

	/**
	 * 得到签名者证书，不验证签名
	 */
	public static X509Certificate getSignerCertificate(String p7)
			throws CMSException {
		return getFirstSignerCertificate(parse(p7, null));
	}

	/**
	 * 得到p7所带的原文
	 */
	public static byte[] getP7OriginalText(String p7) throws CMSException {
		CMSSignedData signed = parse(p7, null);
		// Detached p7s, such as those SignMsg returns, parsed here without data, reach this
		// branch.
		if (signed.getSignedContent() == null) {
			throw new CMSException("p7 carries no content"); // 签名数据中没有原文
		}
		// The cast relies on the parsed content being held as a byte array.
		return (byte[]) signed.getSignedContent().getContent();
	}
}
