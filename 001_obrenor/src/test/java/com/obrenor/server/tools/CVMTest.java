/*
 * Tests CVM certificate checks against keys, certificates and CRLs made at class setup and a
 * loopback HTTP server that returns CRL bytes from the served map by request path. Tests change
 * what a path returns between calls to drive CVM's CRL download and refresh. Some write cvmcerts
 * and cvmcrl directly to reach states the constructors do not produce. Each assertion pins one CVM
 * result constant for a given certificate, CRL and CA set.
 */
package com.obrenor.server.tools;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class CVMTest {
    static final String CA_DN = "CN=Test CA,O=Obrenor";
    static KeyPair caKeys, otherKeys;
    /**
     * other shares CA_DN with ca but has its own key, so only the signature separates the two.
     */
    static X509Certificate ca, other, user, revoked, expired, foreign;
    static X509CRL fresh, stale, foreignCrl;
    static Collection<X509Certificate> trusted;
    static File dir;
    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();
    static HttpServer http;
    /**
     * The HTTP handler reads this map on the server's thread while tests write it, hence a
     * concurrent map.
     */
    static final Map<String, byte[]> served = new ConcurrentHashMap<>();

    @BeforeClass
    public static void setUp() throws Exception {
        caKeys = Certs.keyPair();
        ca = Certs.ca(CA_DN, caKeys);
        otherKeys = Certs.keyPair();
        other = Certs.ca(CA_DN, otherKeys); // same name, other key
        user = Certs.cert("CN=User", Certs.keyPair(), CA_DN, caKeys.getPrivate(), 7, -1, 30);
        // Serial 8 is the serial the fresh CRL lists as revoked.
        revoked = Certs.cert("CN=Gone", Certs.keyPair(), CA_DN, caKeys.getPrivate(), 8, -1, 30);
        expired = Certs.cert("CN=Old", Certs.keyPair(), CA_DN, caKeys.getPrivate(), 9, -30, -1);
        // Same subject, serial and issuer name as user but signed with otherKeys, so only
        // signature checking can reject it.
        foreign = Certs.cert("CN=User", Certs.keyPair(), CA_DN, otherKeys.getPrivate(), 7, -1, 30);
        fresh = Certs.crl(ca, caKeys.getPrivate(), -1, 7, BigInteger.valueOf(8));
        // Its next update was two days ago, so it counts as lapsed.
        stale = Certs.crl(ca, caKeys.getPrivate(), -10, -2);
        foreignCrl = Certs.crl(other, otherKeys.getPrivate(), -1, 7);
        trusted = Collections.singleton(ca);
        dir = tmp.getRoot();

        // Port 0 asks for any free port on loopback; serve reads the chosen port back to build
        // URLs.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            byte[] body = served.get(ex.getRequestURI().getPath());
            // Unknown paths get 404 with length -1, meaning no body; loadCRLURL turns that into
            // null.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
            ex.close();
        });
        http.start();
    }

    @AfterClass
    public static void tearDown() {
        http.stop(0);
    }

    static String serve(String path, X509CRL crl) throws Exception {
        served.put(path, crl.getEncoded());
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    /** A CVM that trusts the test CA: the test stands behind the licence check itself. */
    static CVM behindCheck(X509CRL crl) throws Exception {
        // The constructor leaves cvmcerts null for the test CA, so the field is set by hand to
        // test the later checks.
        CVM cvm = new CVM(trusted, crl, null, null);
        assertNull(cvm.cvmcerts);
        cvm.cvmcerts = trusted;
        return cvm;
    }

    @Test
    public void licenceCheckRefusesOwnCaAndPassesBuiltInRoot() throws Exception {
        CVM own = new CVM(trusted, fresh, null, null);
        // The test's own CA does not get past the licence check, so the user certificate gets
        // CS_BAD_SIGNATURE.
        assertEquals(own.CS_BAD_SIGNATURE, own.verifyCertificate(user));

        X509Certificate root = CPM.parseCertificate(CKCert.certbufs[10]);
        CVM builtIn = new CVM(Collections.singleton(root), null, null, null);
        // With the built-in certificate at index 10 as CA, the one at index 7 gets CS_EXPIRED
        // rather than CS_BAD_SIGNATURE.
        assertEquals(builtIn.CS_EXPIRED,
                builtIn.verifyCertificate(CPM.parseCertificate(CKCert.certbufs[7])));
    }

    @Test
    public void verifiesClientCertificates() throws Exception {
        CVM cvm = behindCheck(fresh);
        assertEquals(cvm.CS_VALID, cvm.verifyCertificate(user));
        assertEquals(cvm.CS_REVOKED, cvm.verifyCertificate(revoked));
        assertEquals(cvm.CS_EXPIRED, cvm.verifyCertificate(expired));
        assertEquals(cvm.CS_BAD_SIGNATURE, cvm.verifyCertificate(foreign));
        // With no CRL and no URL, the revoked certificate still comes back valid.
        assertEquals(cvm.CS_VALID, behindCheck(null).verifyCertificate(revoked));
        assertEquals(cvm.CS_CRL_EXPIRED, behindCheck(stale).verifyCertificate(user));
    }

    @Test
    public void staleCrlIsRefreshedFromItsUrl() throws Exception {
        // Serving the fresh CRL first lets the constructor succeed, since a bad CRL from a URL
        // makes it throw.
        String url = serve("/refresh.crl", fresh);
        CVM cvm = new CVM(trusted, null, url, null);
        cvm.cvmcerts = trusted;
        cvm.cvmcrl = stale;
        served.put("/refresh.crl", stale.getEncoded());
        // Stale, wrongly signed and missing downloads each leave revocation unknown instead of
        // replacing the held CRL.
        assertEquals(cvm.CS_REVOCATION_UNKNOWN, cvm.verifyCertificate(user));
        served.put("/refresh.crl", foreignCrl.getEncoded());
        assertEquals(cvm.CS_REVOCATION_UNKNOWN, cvm.verifyCertificate(user));
        served.remove("/refresh.crl");
        assertEquals(cvm.CS_REVOCATION_UNKNOWN, cvm.verifyCertificate(user));
        served.put("/refresh.crl", fresh.getEncoded());
        assertEquals(cvm.CS_REVOKED, cvm.verifyCertificate(revoked));
        // Only a good download replaces cvmcrl.
        assertEquals(fresh, cvm.cvmcrl);
        cvm.cvmcrl = null;
        // With a URL set but no CRL held, the result is unknown, unlike behindCheck(null), which
        // has no URL and passes.
        assertEquals(cvm.CS_REVOCATION_UNKNOWN, cvm.verifyCertificate(user));
    }

    @Test
    public void savesLoadsAndFetchesCrls() throws Exception {
        File f = new File(dir, "saved.crl");
        CVM.SaveCRLToFile(fresh, f.getPath());
        assertEquals(fresh, CVM.loadCRLFile(f.getPath()));
        assertNull(CVM.loadCRLFile(new File(dir, "none.crl").getPath()));
        try {
            // An empty path makes saving throw, while loading a missing file just gives null.
            CVM.SaveCRLToFile(fresh, "");
            fail();
        } catch (CVMException expected) {
        }
        assertEquals(fresh, CVM.loadCRLURL(serve("/fetch.crl", fresh)));
        assertNull(CVM.loadCRLURL("http://127.0.0.1:" + http.getAddress().getPort() + "/none.crl"));
        // Both checks return true for the in-date object and false for the lapsed one.
        assertTrue(CVM.CheckCrlExpired(fresh));
        assertFalse(CVM.CheckCrlExpired(stale));
        assertTrue(CVM.CheckCertExpired(user));
        assertFalse(CVM.CheckCertExpired(expired));
    }

    @Test
    public void crlFromUrlIsCheckedAgainstCasAndCached() throws Exception {
        File a = new File(dir, "ca.cer");
        Files.write(a.toPath(), ca.getEncoded());
        String url = serve("/cached.crl", fresh);
        // The trailing '#' ends the CA path list; with no CRL given, the CRL comes from the URL.
        assertEquals(fresh, new CVM(a.getPath() + "#", null, url, null).cvmcrl);
        served.put("/cached.crl", foreignCrl.getEncoded());
        // The URL now serves the foreign CRL, yet the fresh one fetched earlier from it is
        // expected, so that earlier fetch is reused.
        assertEquals(fresh, new CVM(trusted, stale, url, null).cvmcrl);

        for (X509CRL bad : new X509CRL[] {stale, foreignCrl}) {
            // A separate path per CRL keeps the earlier URL's fetched CRL out of this case.
            String badUrl = serve("/bad" + bad.hashCode() + ".crl", bad);
            try {
                new CVM(trusted, null, badUrl, null);
                fail();
            } catch (CVMException expected) {
            }
        }
    }

    @Test
    public void loadsCaFilesAndPemBundles() throws Exception {
        File a = new File(dir, "a.cer"), b = new File(dir, "b.cer"), pem = new File(dir, "two.pem");
        Files.write(a.toPath(), ca.getEncoded());
        Files.write(b.toPath(), user.getEncoded());
        Files.write(pem.toPath(), (Certs.pem(ca) + Certs.pem(user)).getBytes());
        assertEquals(2, CVM.loadCerts(a.getPath() + "#" + b.getPath() + "#").size());
        // Null entries in the array form are skipped.
        assertEquals(2, CVM.loadCerts(new String[] {a.getPath(), null, b.getPath()}).size());
        assertEquals(2, CVM.loadCertsPEM(pem.getPath()).size());
        try {
            CVM.loadCerts(a.getPath() + "#" + new File(dir, "none.cer").getPath());
            fail();
        } catch (CVMException expected) {
        }

        File crl = new File(dir, "file.crl");
        CVM.SaveCRLToFile(fresh, crl.getPath());
        CVM fromFiles = new CVM(a.getPath() + "#", crl.getPath(), null, null);
        assertEquals(fresh, fromFiles.cvmcrl);
        // The CRL loads from file, but the test CA fails the licence check, so the user gets
        // CS_BAD_SIGNATURE.
        assertEquals(fromFiles.CS_BAD_SIGNATURE, fromFiles.verifyCertificate(user));
        try {
            new CVM(a.getPath() + "#", new File(dir, "none.crl").getPath(), null, null);
            fail("a CRL file that cannot be read must not leave the CVM without revocation checks");
        } catch (CVMException expected) {
        }
    }
}
