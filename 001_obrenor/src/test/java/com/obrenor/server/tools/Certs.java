/*
 * Builds RSA keys, X.509 certificates, CRLs, PEM text and PKCS#12 stores on the fly through the
 * BouncyCastle generators, so tests need no fixture files. Validity dates are given as whole days
 * from the current time and go through days. Signer bundles a fresh CA, a user key and certificate
 * issued by it, and a store holding both.
 */
package com.obrenor.server.tools;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/** Keys, certificates, CRLs and key stores that the tests make for themselves. */
public class Certs {
    /**
     * One day in milliseconds.
     */
    static final long DAY = 86400000L;

    static {
        // The generators and the PKCS12 key store below ask for the "BC" provider by name.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public static KeyPair keyPair() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        return g.generateKeyPair();
    }

    static Date days(int n) {
        // n is widened to long before multiplying, so days(-30) is 30 days ago without int
        // overflow.
        return new Date(System.currentTimeMillis() + n * DAY);
    }

    /** A certificate valid from fromDays to toDays (relative to now); extensions are oid, value pairs. */
    public static X509Certificate cert(String subject, KeyPair subjectKeys, String issuer,
            PrivateKey issuerKey, long serial, int fromDays, int toDays, String... extensions)
            throws Exception {
        X509V3CertificateGenerator g = new X509V3CertificateGenerator();
        g.setSerialNumber(BigInteger.valueOf(serial));
        g.setSubjectDN(new X500Principal(subject));
        g.setIssuerDN(new X500Principal(issuer));
        g.setNotBefore(days(fromDays));
        g.setNotAfter(days(toDays));
        g.setPublicKey(subjectKeys.getPublic());
        g.setSignatureAlgorithm("SHA1withRSA");
        // Extensions come as oid, value pairs, so an odd count runs past the array end; each
        // value's string bytes become the extension value.
        for (int i = 0; i < extensions.length; i += 2) {
            g.addExtension(extensions[i], false, extensions[i + 1].getBytes());
        }
        // The issuer name and issuerKey are not checked against each other, which lets tests sign
        // a certificate under a name with a different key.
        return g.generate(issuerKey, "BC");
    }

    /** A self-signed CA certificate valid for a year. */
    public static X509Certificate ca(String subject, KeyPair keys) throws Exception {
        // Self-signed: subject and issuer match and its own key signs it; serial 1, from one day
        // ago to a year ahead.
        return cert(subject, keys, subject, keys.getPrivate(), 1, -1, 365);
    }

    public static X509CRL crl(X509Certificate ca, PrivateKey key, int fromDays, int toDays,
            BigInteger... revoked) throws Exception {
        X509V2CRLGenerator g = new X509V2CRLGenerator();
        // The CRL issuer is the CA's subject, so it pairs with certificates issued under that
        // name.
        g.setIssuerDN(ca.getSubjectX500Principal());
        g.setThisUpdate(days(fromDays));
        g.setNextUpdate(days(toDays));
        g.setSignatureAlgorithm("SHA1withRSA");
        for (BigInteger serial : revoked) {
            // Each listed serial is revoked as of a day ago with reason code 0.
            g.addCRLEntry(serial, days(-1), 0);
        }
        return g.generate(key, "BC");
    }

    public static String b64(byte[] b) {
        return new String(Base64.encode(b));
    }

    public static String pem(X509Certificate c) throws Exception {
        // The base64 is one unwrapped line between the markers.
        return "-----BEGIN CERTIFICATE-----\n" + b64(c.getEncoded()) + "\n-----END CERTIFICATE-----\n";
    }

    /** A PKCS#12 store written by BC 1.46 (SHA-1 and 3DES), so that MessageSign can read it. */
    public static byte[] p12(String alias, PrivateKey key, String password, Certificate... chain)
            throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
        ks.load(null, null);
        ks.setKeyEntry(alias, key, password.toCharArray(), chain);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, password.toCharArray());
        return out.toByteArray();
    }

    /** A user key, its certificate issued by a test CA, and a PKCS#12 store holding them. */
    public static class Signer {
        public final KeyPair caKeys, keys;
        public final X509Certificate ca, cert;
        public final byte[] p12;

        public Signer(String cn) throws Exception {
            caKeys = keyPair();
            // Every Signer has a new CA key under the same CA name as CVMTest, so CAs from
            // different Signers differ only by key.
            ca = ca("CN=Test CA,O=Obrenor", caKeys);
            keys = keyPair();
            cert = cert("CN=" + cn + ",OU=Dev,O=Obrenor", keys, "CN=Test CA,O=Obrenor",
                    caKeys.getPrivate(), 7, -1, 30);
            // The alias "signer" and password "secret" are what the tests pass to MessageSign.
            p12 = p12("signer", keys.getPrivate(), "secret", cert, ca);
        }
    }
}
