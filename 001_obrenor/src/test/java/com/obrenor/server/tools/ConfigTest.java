/*
 * Tests reading of the CVM configuration: a folder with config.txt, a properties file of numbered
 * beans, and a licence file in cvmconfig that CKCert checks. Files are written to a temporary
 * folder first, and then the readers and the CVM folder constructor run on them. Each test asserts
 * the paths and values returned and the -1, null or exception results for missing or bad input. It
 * also covers log appending and StringSplit, which the licence format relies on.
 */
package com.obrenor.server.tools;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.obrenor.util.StringSplit;

public class ConfigTest {
    static Certs.Signer s;
    static File dir;
    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void setUp() throws Exception {
        s = new Certs.Signer("Carol");
        dir = tmp.getRoot();
    }

    static File write(File d, String name, byte[] data) throws Exception {
        // Makes nested folders, such as bean folders, before writing.
        d.mkdirs();
        File f = new File(d, name);
        Files.write(f.toPath(), data);
        return f;
    }

    @Test
    public void readsConfigTxtAndBuildsCvm() throws Exception {
        File d = new File(dir, "cvm");
        // An empty crlurl value is read back as null.
        write(d, "config.txt", ("CACertExt=.cer\ncrlfile=ca.crl\ncrlurl=\n"
                + "ocspurl=http://127.0.0.1/ocsp\n").getBytes());
        write(d, "ca.cer", s.ca.getEncoded());
        // Files without the configured extension are left out of the CA list.
        write(d, "notes.txt", "not a certificate".getBytes());
        write(d, "ca.crl", Certs.crl(s.ca, s.caKeys.getPrivate(), -1, 7).getEncoded());

        CVMConfigInfo info = new CVMConfigInfo(d.getPath());
        // Matching CA files are joined to the folder with '/' and each ends with '#'.
        assertEquals(d.getPath() + "/ca.cer#", info.GetCACert());
        assertEquals(d.getPath() + "/ca.crl", info.GetCrlFile());
        assertNull(info.GetCrlUrl());
        assertEquals("http://127.0.0.1/ocsp", info.GetOcsp());
        // A missing config file gives -1 rather than an exception.
        assertEquals(-1, new CVMConfigInfo(dir.getPath()).InitConfig(dir.getPath(), "none"));

        CVM cvm = new CVM(d.getPath());
        assertEquals(CVM.loadCRLFile(d.getPath() + "/ca.crl"), cvm.cvmcrl);
        // The CRL still loads even though the CA list is refused.
        assertNull("the test's own CA is refused by the licence check", cvm.cvmcerts);
        try {
            new CVM(new File(dir, "missing").getPath());
            fail();
        } catch (CVMException expected) {
        }
    }

    @Test
    public void readsBeanConfiguration() throws Exception {
        File d = new File(dir, "beans");
        // CVMBeanNums gives the count and each bean's keys carry its index; bean 1 has no crlurl
        // or ocsp and bean 2 points at a folder that is not there.
        File cfg = write(d, "cvm.properties", ("CVMBeanNums=3\n"
                + "BEANPath0=b0\nCACertExt0=.cer\ncrlfile0=b0.crl\ncrlurl0=http://127.0.0.1/b0.crl\nocsp0=o0\n"
                + "BEANPath1=b1\nCACertExt1=.pem\ncrlfile1=b1.crl\n"
                + "BEANPath2=none\nCACertExt2=.cer\n").getBytes());
        write(new File(d, "b0"), "one.cer", s.ca.getEncoded());
        // two.pem does not match bean 0's .cer extension, so only one.cer is listed.
        write(new File(d, "b0"), "two.pem", s.cert.getEncoded());
        write(new File(d, "b1"), "two.pem", s.cert.getEncoded());

        CVMConfig config = new CVMConfig();
        assertEquals(0, config.InitConfig(d.getPath(), cfg.getPath()));
        assertEquals(3, config.GetCounts());
        CVMBeanElement b0 = config.GetConfigEle(0);
        assertEquals(d.getPath() + "/b0/one.cer#", b0.GetCACert());
        // Bean CRL names come back as written, without the folder prefix CVMConfigInfo adds.
        assertEquals("b0.crl", b0.GetCrlFile());
        assertEquals("http://127.0.0.1/b0.crl", b0.GetCrlUrl());
        assertEquals("o0", b0.GetOcsp());
        CVMBeanElement b1 = config.GetConfigEle(1);
        assertEquals(d.getPath() + "/b1/two.pem#", b1.GetCACert());
        assertNull(b1.GetCrlUrl());
        // Only the extension is matched; the .pem file holds DER, and loadCerts still reads one
        // certificate.
        assertEquals(1, CVM.loadCerts(b1.GetCACert()).size());
        assertEquals("a folder that is not there lists no CA files", "", config.GetConfigEle(2).GetCACert());

        assertEquals(-1, new CVMConfig().InitConfig(d.getPath(), new File(d, "none").getPath()));
        File noCount = write(d, "nocount.properties", "BEANPath0=b0\n".getBytes());
        // Without CVMBeanNums the bean file is refused.
        assertEquals(-1, new CVMConfig().InitConfig(d.getPath(), noCount.getPath()));
    }

    @Test
    public void licenceNotSignedByBuiltInSignerIsRefused() throws Exception {
        File d = new File(dir, "licence");
        // A folder with no cvmconfig has no licence.
        assertNull(CKCert.GetLicense(d.getPath()));

        // A licence body is base64 certificates joined by '#'; the signed form is p7, '&', body.
        String body = Certs.b64(s.ca.getEncoded()) + "#" + Certs.b64(s.cert.getEncoded());
        MessageSign ms = new MessageSign();
        ms.InitP12(s.p12, "secret");
        String p7 = ms.SignMsg(body.getBytes());
        assertTrue("the signature itself holds", CMS.verifySignature(p7, body.getBytes()));
        String licence = p7 + "&" + body;
        // The signature checks out but the signer is not a built-in one, so no certificates come
        // back.
        assertNull(CKCert.GetLicenseCerts(licence));
        // A changed body no longer matches the detached p7.
        assertNull(CKCert.GetLicenseCerts(p7 + "&" + body.replace('A', 'B')));
        // Without '&' there is no p7 part.
        assertNull(CKCert.GetLicenseCerts(body));
        // CheckCert gives 0 for the test signer against SignCerts.
        assertEquals(0, CKCert.CheckCert(Collections.singleton(s.cert), CKCert.SignCerts));

        write(d, "config.txt", "CACertExt=.cer\n".getBytes());
        write(d, "cvmconfig", licence.getBytes());
        // GetLicense returns the file text as is, without checking it.
        assertEquals(licence, CKCert.GetLicense(d.getPath()));
        CVM cvm = new CVM(d.getPath());
        assertNull(cvm.cvmcerts);
        assertEquals(cvm.CS_BAD_SIGNATURE, cvm.verifyCertificate(s.cert));
        // The constructor that takes the licence text directly refuses it too.
        assertNull(new CVM(0, licence, null, null, null).cvmcerts);
    }

    @Test
    public void checkCertTrustsOnlyBuiltInRootsAndWhatTheyIssued() throws Exception {
        // The certificate at index 7 alone gives 1; adding an outside CA turns the whole
        // collection to 0.
        assertEquals(1, CKCert.CheckCert(Collections.singleton(
                CPM.parseCertificate(CKCert.certbufs[7]))));
        assertEquals(0, CKCert.CheckCert(java.util.Arrays.asList(
                CPM.parseCertificate(CKCert.certbufs[7]), s.ca)));
    }

    @Test
    public void logAppendsAndStringsSplit() throws Exception {
        File f = new File(dir, "log.txt");
        log.logwrite(f.getPath(), "one ");
        log.logwrite(f.getPath(), "two");
        // Each call appends to the file with no separator or newline.
        assertEquals("one two", new String(Files.readAllBytes(f.toPath())));

        // A trailing empty piece is dropped but a leading one is kept.
        assertArrayEquals(new String[] {"a", "b"}, StringSplit.Split("a#b#", "#"));
        assertArrayEquals(new String[] {"p7", "c1#c2"}, StringSplit.Split("p7&c1#c2", "&"));
        assertArrayEquals(new String[] {"ab"}, StringSplit.Split("ab", "#"));
        assertArrayEquals(new String[] {"", "a", "b"}, StringSplit.Split("#a#b", "#"));
    }
}
