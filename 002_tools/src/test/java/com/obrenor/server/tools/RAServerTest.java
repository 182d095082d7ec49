/*
 * Runs RAServer.main on a daemon thread over a temporary folder holding two certificates, one in
 * DER and one in PEM, waits until its port accepts, then calls ZJYD.getCertBySerialNumber against
 * it. The cases are: a serial produced by ZJYD itself, a lowercase serial, an unknown serial, a
 * port with nothing listening, and a peer that replies with a bad length prefix. ZJYD_err(null) is
 * called before each case whose error must be non-null afterwards.
 */
package com.obrenor.server.tools;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ZJYD.getCertBySerialNumber against the RA stand-in (stubs/ra) on 127.0.0.1. */
public class RAServerTest {
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Port 0 makes the system pick a free port. The socket is closed again, so the port is free to
     * reuse, but nothing holds it.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void asksRaServiceForCertificateBySerial() throws Exception {
        KeyPair ca = Certs.keyPair();
        // Serial 0x1A2B is later found by "1a2b", because the server compares hex text without
        // regard to case.
        X509Certificate one = Certs.cert("CN=One", Certs.keyPair(), "CN=RA CA", ca.getPrivate(), 0x1A2B, -1, 30);
        X509Certificate two = Certs.cert("CN=Two", Certs.keyPair(), "CN=RA CA", ca.getPrivate(), 0x3C, -1, 30);
        File dir = tmp.getRoot();
        Files.write(new File(dir, "one.cer").toPath(), one.getEncoded());
        Files.write(new File(dir, "two.pem").toPath(), Certs.pem(two).getBytes());

        int port = freePort();
        Thread ra = new Thread(() -> {
            try {
                RAServer.main(new String[] {String.valueOf(port), dir.getPath()});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Daemon, so the server's endless accept loop does not keep the JVM alive after the test.
        ra.setDaemon(true);
        ra.start();
        // Polls about 100 times, 50 ms apart, until a connection succeeds; the server's loop
        // catches any error from this empty probe connection.
        for (int i = 0; ; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException e) {
                assertTrue(i < 100);
                Thread.sleep(50);
            }
        }

        StringBuffer cert = new StringBuffer();
        StringBuffer serial = new StringBuffer();
        // Serial 0x3C comes back from ZJYD as hex; the server's toString(16) gives "3c", and
        // equalsIgnoreCase matches the two.
        assertTrue(ZJYD.getCertSerialNumber(Certs.b64(two.getEncoded()), serial));
        assertEquals(ZJYD.getLastError(), 0, ZJYD.getCertBySerialNumber("127.0.0.1", port, serial.toString(), cert));
        assertEquals(two, CPM.parseCertificate(cert.toString()));

        cert = new StringBuffer();
        assertEquals(0, ZJYD.getCertBySerialNumber("127.0.0.1", port, "1a2b", cert));
        assertEquals(one, CPM.parseCertificate(cert.toString()));

        // No file has serial FFFF, so the expected result is -1 with the serial named in brackets
        // in the error.
        assertEquals(-1, ZJYD.getCertBySerialNumber("127.0.0.1", port, "FFFF", new StringBuffer()));
        assertTrue(ZJYD.getLastError(), ZJYD.getLastError().contains("[FFFF]"));

        ZJYD.ZJYD_err(null);
        // A fresh freePort has no listener, so the connection itself fails.
        assertEquals(-1, ZJYD.getCertBySerialNumber("127.0.0.1", freePort(), "1A2B", new StringBuffer()));
        assertNotNull(ZJYD.getLastError());

        // The peer reads one request, then writes four 0xFF bytes, which read as a 32-bit signed
        // length give -1 in either byte order.
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread negativeLength = new Thread(() -> {
                try (Socket c = peer.accept()) {
                    DataPacket.getInstance(c.getInputStream());
                    c.getOutputStream().write(new byte[] {-1, -1, -1, -1});
                } catch (java.io.IOException e) {
                }
            });
            negativeLength.start();
            ZJYD.ZJYD_err(null);
            assertEquals(-1, ZJYD.getCertBySerialNumber("127.0.0.1", peer.getLocalPort(), "1A2B", new StringBuffer()));
            assertNotNull(ZJYD.getLastError());
            negativeLength.join();
        }
    }
}
