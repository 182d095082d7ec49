/*
 * Tests ZJYD's certificate and signature helpers using one Certs.Signer that is built once for the
 * class. The tests cover verifying a PKCS#7 made by MessageSign and handing back its signer
 * certificate and raw signature. They cover refusing altered, null or malformed input, and reading
 * two extension values from a certificate. They also cover formatting serials as uppercase hex and
 * checking a bare MD5withRSA signature. Failure shows as -1 or false and success as 0 or true,
 * with results handed back through StringBuffer arguments.
 */
package com.obrenor.server.tools;

import static org.junit.Assert.*;

import java.security.Signature;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.util.encoders.Base64;
import org.junit.BeforeClass;
import org.junit.Test;

public class ZJYDTest {
    /**
     * Shared by every test and set only in setUp, so no test may change it.
     */
    static Certs.Signer s;

    @BeforeClass
    public static void setUp() throws Exception {
        s = new Certs.Signer("Dave");
    }

    @Test
    public void verifiesSignedMessageAndGivesItsParts() throws Exception {
        MessageSign ms = new MessageSign();
        ms.InitP12(s.p12, "secret");
        String p7 = ms.SignMsg("order 42".getBytes());
        StringBuffer cert = new StringBuffer(), sig = new StringBuffer();
        assertEquals(ZJYD.getLastError(), 0, ZJYD.VerifySignMessage(p7, "order 42", cert, sig));
        // Whitespace is removed because ZJYD may hand back base64 wrapped into lines, as the MIME
        // encoder does every 76 characters.
        assertEquals(s.cert, CPM.parseCertificate(cert.toString().replaceAll("\\s", "")));
        // Parses the same PKCS#7 with BouncyCastle, giving it the detached content, to get the
        // first signer's signature bytes and compare them with sig.
        SignerInformation signer = (SignerInformation) new CMSSignedData(
                new CMSProcessableByteArray("order 42".getBytes()), Base64.decode(p7))
                .getSignerInfos().getSigners().iterator().next();
        assertArrayEquals(signer.getSignature(), Base64.decode(sig.toString().replaceAll("\\s", "")));
    }

    @Test
    public void changedOrMissingMessageIsRefused() throws Exception {
        MessageSign ms = new MessageSign();
        ms.InitP12(s.p12, "secret");
        String p7 = ms.SignMsg("order 42".getBytes());
        ZJYD.ZJYD_err(null);
        // Changing one character of the content must make verification fail.
        assertEquals(-1, ZJYD.VerifySignMessage(p7, "order 43", new StringBuffer(), new StringBuffer()));
        assertNotNull(ZJYD.getLastError());
        ZJYD.ZJYD_err(null);
        assertEquals(-1, ZJYD.VerifySignMessage(null, "order 42", new StringBuffer(), new StringBuffer()));
        assertNotNull(ZJYD.getLastError());
        assertEquals(-1, ZJYD.VerifySignMessage(p7, null, new StringBuffer(), new StringBuffer()));
        assertEquals(-1, ZJYD.VerifySignMessage("not a p7", "order 42", new StringBuffer(), new StringBuffer()));
    }

    @Test
    public void readsOperatorAndOrganisationIds() throws Exception {
        // The two trailing OID/value pairs are added as extensions; the first comes back in op and
        // the second in org.
        X509Certificate c = Certs.cert("CN=Operator", Certs.keyPair(), "CN=Test CA,O=Obrenor",
                s.caKeys.getPrivate(), 11, -1, 30,
                "2.16.156.1.6.10.3", "OP-001", "2.16.156.1.6.10.4", "ORG-77");
        StringBuffer op = new StringBuffer(), org = new StringBuffer();
        assertEquals(0, ZJYD.getInfoFromCertificate(Certs.b64(c.getEncoded()), op, org));
        assertEquals("OP-001", op.toString());
        assertEquals("ORG-77", org.toString());

        X509Certificate noOrg = Certs.cert("CN=Operator", Certs.keyPair(), "CN=Test CA,O=Obrenor",
                s.caKeys.getPrivate(), 12, -1, 30, "2.16.156.1.6.10.3", "OP-002");
        // The result is -1 if the second extension is missing even though the first is present;
        // the signer's own certificate, an empty string and base64 that is not a certificate fail
        // as well.
        assertEquals(-1, ZJYD.getInfoFromCertificate(Certs.b64(noOrg.getEncoded()), new StringBuffer(), new StringBuffer()));
        assertEquals(-1, ZJYD.getInfoFromCertificate(Certs.b64(s.cert.getEncoded()), new StringBuffer(), new StringBuffer()));
        assertEquals(-1, ZJYD.getInfoFromCertificate("", new StringBuffer(), new StringBuffer()));
        assertEquals(-1, ZJYD.getInfoFromCertificate("bm90IGEgY2VydA==", new StringBuffer(), new StringBuffer()));
    }

    @Test
    public void givesSerialNumberInUpperCaseHex() throws Exception {
        X509Certificate c = Certs.cert("CN=Serial", Certs.keyPair(), "CN=Test CA,O=Obrenor",
                s.caKeys.getPrivate(), 0xABCDEF01L, -1, 30);
        StringBuffer serial = new StringBuffer();
        assertTrue(ZJYD.getCertSerialNumber(Certs.b64(c.getEncoded()), serial));
        assertEquals("ABCDEF01", serial.toString());
        assertFalse(ZJYD.getCertSerialNumber("", new StringBuffer()));
        assertFalse(ZJYD.getCertSerialNumber(null, new StringBuffer()));
    }

    @Test
    public void verifiesRawMd5WithRsaSignature() throws Exception {
        Signature signer = Signature.getInstance("MD5withRSA");
        signer.initSign(s.keys.getPrivate());
        signer.update("pay 10".getBytes());
        String sig = Certs.b64(signer.sign());
        String cert = Certs.b64(s.cert.getEncoded());
        // The signature here covers the raw bytes with no PKCS#7 wrapper; checking it against the
        // CA's certificate fails because the public key differs.
        assertEquals(ZJYD.getLastError(), 0, ZJYD.VerifySignMessage_Ex(cert, sig, "pay 10"));
        assertEquals(-1, ZJYD.VerifySignMessage_Ex(cert, sig, "pay 11"));
        assertEquals(-1, ZJYD.VerifySignMessage_Ex(Certs.b64(s.ca.getEncoded()), sig, "pay 10"));
        assertEquals(-1, ZJYD.VerifySignMessage_Ex(cert, null, "pay 10"));
    }
}
