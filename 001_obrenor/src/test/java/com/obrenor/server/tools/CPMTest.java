package com.obrenor.server.tools;

import static org.junit.Assert.*;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.encoders.Base64;
import org.junit.BeforeClass;
import org.junit.Test;

public class CPMTest {
    static X509Certificate cert;

    @BeforeClass
    public static void setUp() throws Exception {
        KeyPair ca = Certs.keyPair();
        cert = Certs.cert("CN=a\\,b,OU=One,OU=Two,O=Obrenor", Certs.keyPair(),
                "CN=Root,O=Issuer", ca.getPrivate(), 5, -1, 10);
    }

    @Test
    public void parsesBase64DerAndPem() throws Exception {
        String b64 = new String(Base64.encode(cert.getEncoded()));
        String pem = "-----BEGIN CERTIFICATE-----\n" + b64.replaceAll("(.{64})", "$1\n")
                + "\n-----END CERTIFICATE-----\n";
        assertEquals(cert, CPM.parseCertificate(b64));
        assertEquals(cert, CPM.parseCertificate(cert.getEncoded()));
        assertEquals(cert, CPM.parseCertificate(pem));
    }

    @Test
    public void garbageGivesCpmException() throws Exception {
        String b64 = new String(Base64.encode(cert.getEncoded()));
        String[] bad = {"no certificate here", "MIIB", "-----BEGIN CERTIFICATE-----\n" + b64,
                "\u0030\u0001"};
        for (String s : bad) {
            try {
                CPM.parseCertificate(s);
                fail(s);
            } catch (CPMException expected) {
            }
        }
    }

    @Test
    public void readsNamesByNameAndIndex() {
        Names subject = CPM.getSubjectNames(cert);
        assertEquals("a,b", subject.getItem("CN").getValue());
        assertEquals("Obrenor", subject.getItem("O").getValue());
        String first = subject.getItem("OU").getValue();
        assertEquals(first, subject.getItem("OU", 0).getValue());
        assertEquals("One".equals(first) ? "Two" : "One", subject.getItem("OU", 1).getValue());
        assertNull(subject.getItem("OU", 2));
        assertNull(subject.getItem("L"));
        assertEquals("a,b", CPM.getSubjectNamesN(cert).getItem("CN").getValue());
        assertEquals("Root", CPM.getIssuerNames(cert).getItem("CN").getValue());
        assertEquals("Issuer", CPM.getIssuerNamesN(cert).getItem("O").getValue());
        assertTrue(CPM.getSubjectDn(cert).contains("CN=a\\,b"));
        assertNull(CPM.getSubjectDn(null));
    }

    @Test
    public void parsesDnText() {
        Names n = CPM.parseNames("CN=x\\\\y, OU=#0c03616263,1.2.840.113549.1.9.1=m@x");
        assertEquals("x\\y", n.getItem("CN").getValue());
        assertEquals("abc", n.getItem("OU").getValue());
        assertEquals("m@x", n.getItem("E").getValue());
        assertNull(CPM.parseNames(null));
    }
}
