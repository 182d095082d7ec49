/*
 * Tests MessageSign signing from PKCS#12 given as DER or base64 and from a JKS, and SVM reading
 * and verifying what it signs. It also checks file-digest signatures. The p7 strings move from the
 * signer into SVM calls, and some are built directly with CMSSignedDataGenerator to reach attached
 * and certificate-less forms MessageSign does not produce. Error paths are checked through the
 * errorcode on MessageSignException and through CMSException.
 */
package com.obrenor.server.tools;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.util.Collections;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.util.encoders.Base64;
import org.junit.BeforeClass;
import org.junit.Test;

public class MessageSignTest {
    static Certs.Signer s;
    static final byte[] TEXT = "hello".getBytes();

    @BeforeClass
    public static void setUp() throws Exception {
        s = new Certs.Signer("Alice");
    }

    @Test
    public void signsWithPkcs12InBothFormsAndWithJks() throws Exception {
        MessageSign der = new MessageSign();
        der.InitP12(s.p12, "secret");
        String p7 = der.SignMsg(TEXT);
        // SignMsg gives a detached p7, so verifying needs the text; changing one byte makes it
        // false.
        assertTrue(SVM.verifySignature(p7, TEXT));
        assertFalse(SVM.verifySignature(p7, "hellO".getBytes()));

        byte[] b64 = Base64.encode(s.p12);
        MessageSign base64 = new MessageSign();
        // The store is base64 here with its length given, and signing must still work.
        base64.InitP12(b64, b64.length, "secret");
        assertTrue(SVM.verifySignature(base64.SignMsg(TEXT), TEXT));
        // SignMsg uses SHA-256 for its digest.
        assertEquals(CMSSignedDataGenerator.DIGEST_SHA256, ((SignerInformation) new CMSSignedData(
                Base64.decode(p7)).getSignerInfos().getSigners().iterator().next()).getDigestAlgOID());

        KeyStore jks = KeyStore.getInstance("JKS");
        jks.load(null, null);
        jks.setKeyEntry("signer", s.keys.getPrivate(), "secret".toCharArray(),
                new Certificate[] {s.cert, s.ca});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        jks.store(out, "secret".toCharArray());
        MessageSign fromJks = new MessageSign();
        fromJks.InitKeyStore(out.toByteArray(), "signer", "secret");
        String p7j = fromJks.SignMsg(TEXT);
        assertTrue(SVM.verifySignature(p7j, TEXT));
        // The signer's certificate is carried in the p7 and comes back unchanged.
        assertEquals(s.cert, SVM.getSignerCertificate(p7j));
    }

    @Test
    public void wrongPasswordOrTooLongLengthIsRefused() throws Exception {
        try {
            new MessageSign().InitP12(s.p12, "wrong");
            fail();
        } catch (MessageSignException e) {
            // A wrong store password must give error code 1003.
            assertEquals(1003, e.errorcode);
        }
        try {
            new MessageSign().InitP12(s.p12, s.p12.length + 1, "secret");
            fail();
        } catch (MessageSignException e) {
            // A length one past the array gives error code 6001.
            assertEquals(6001, e.errorcode);
        }
    }

    @Test
    public void signsAndVerifiesFileDigests() throws Exception {
        MessageSign ms = new MessageSign();
        ms.InitP12(s.p12, "secret");
        byte[] file = "file contents".getBytes();
        byte[] p7 = ms.SignFile(file, "note").getBytes();
        assertTrue(MessageSign.VerifySignfile(p7, file, "note"));
        assertFalse(MessageSign.VerifySignfile(p7, "file content!".getBytes(), "note"));
        // The note is bound into the signature, so changing it fails too.
        assertFalse(MessageSign.VerifySignfile(p7, file, "other"));

        byte[] p7n = ms.SignFile(file, 4, "note").getBytes();
        // Only the first 4 bytes, "file", are signed, so a file with other bytes after them still
        // verifies.
        assertTrue(MessageSign.VerifySignfile(p7n, p7n.length, "fileXXX".getBytes(), 4, "note"));
        // Five bytes take in "file " past the signed part, so it no longer matches.
        assertFalse(MessageSign.VerifySignfile(p7n, p7n.length, file, 5, "note"));
    }

    @Test
    public void readsSignerAndCarriedText() throws Exception {
        MessageSign ms = new MessageSign();
        ms.InitP12(s.p12, "secret");
        String p7 = ms.SignMsg(TEXT);
        assertEquals(s.cert, SVM.getSignerCertificate(p7));
        assertEquals(s.cert, SVM.getSignerCertificate(p7, TEXT));
        try {
            // A detached p7 has no content, so reading it throws instead of returning an empty
            // array.
            SVM.getP7OriginalText(p7);
            fail("a detached p7 carries no text");
        } catch (CMSException expected) {
        }

        CMSSignedDataGenerator g = new CMSSignedDataGenerator();
        g.addSigner(s.keys.getPrivate(), s.cert, CMSSignedDataGenerator.DIGEST_SHA1);
        g.addCertificatesAndCRLs(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Collections.singleton(s.cert)), "BC"));
        String carrying = new String(Base64.encode(
                g.generate(new CMSProcessableByteArray("inside".getBytes()), true, "BC").getEncoded()));
        assertEquals("inside", new String(SVM.getP7OriginalText(carrying)));
        // Verifying with the text given still passes for a p7 that already carries it.
        assertTrue(SVM.verifySignature(carrying, "inside".getBytes()));
    }

    @Test
    public void garbageOrMissingSignerCertificateGivesCmsException() throws Exception {
        // Neither string parses as a p7, so both calls throw instead of giving false.
        for (String bad : new String[] {"not a p7", "MIIB"}) {
            try {
                SVM.verifySignature(bad, TEXT);
                fail(bad);
            } catch (CMSException expected) {
            }
            try {
                SVM.getSignerCertificate(bad);
                fail(bad);
            } catch (CMSException expected) {
            }
        }
        CMSSignedDataGenerator g = new CMSSignedDataGenerator();
        g.addSigner(s.keys.getPrivate(), s.cert, CMSSignedDataGenerator.DIGEST_SHA1);
        String noCerts = new String(Base64.encode(
                g.generate(new CMSProcessableByteArray(TEXT), "BC").getEncoded()));
        try {
            SVM.verifySignature(noCerts, TEXT);
            fail();
        } catch (CMSException expected) {
        }
    }
}
