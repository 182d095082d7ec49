/*
 * Runs keymovep12 in a child JVM with the current class path, because it calls System.exit. It
 * checks both the printed text and that the exit code is 0. The main test copies a PKCS#12 key
 * entry into an existing JKS and proves it usable by signing. A second run must leave the store
 * unchanged.
 */
package com.obrenor.server.tools;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** keymovep12 calls System.exit, so it runs as its own process, as from the command line. */
public class KeymoveTest {
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    static String run(String... args) throws Exception {
        // The four leading slots hold the java binary, -cp, the class path and the main class; the
        // caller's arguments follow.
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = "com.obrenor.server.tools.keymovep12";
        System.arraycopy(args, 0, cmd, 4, args.length);
        // stderr is merged so the failure message shows everything the tool printed.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so a full pipe cannot stall the child.
        String out = new String(p.getInputStream().readAllBytes());
        // Exit code 0 is required even when only usage is printed.
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    @Test
    public void copiesKeyEntryIntoExistingJksAndKeepsAliasAlreadyThere() throws Exception {
        Certs.Signer s = new Certs.Signer("Bob");
        File dir = tmp.getRoot();
        File p12 = new File(dir, "in.p12");
        Files.write(p12.toPath(), s.p12);
        File jks = new File(dir, "out.jks");
        // The target JKS must already exist with its password; the tool adds to it.
        KeyStore empty = KeyStore.getInstance("JKS");
        empty.load(null, null);
        try (FileOutputStream out = new FileOutputStream(jks)) {
            empty.store(out, "jkspass".toCharArray());
        }

        // Arguments: source type, file, password, then target type, file, password.
        String out = run("PKCS12", p12.getPath(), "secret", "JKS", jks.getPath(), "jkspass");
        assertTrue(out, out.contains("importing key signer"));
        MessageSign ms = new MessageSign();
        ms.InitKeyStore(Files.readAllBytes(jks.toPath()), "signer", "jkspass");
        // Signing with the moved key and verifying shows the private key and chain arrived intact.
        assertTrue(SVM.verifySignature(ms.SignMsg("moved".getBytes()), "moved".getBytes()));

        out = run("PKCS12", p12.getPath(), "secret", "JKS", jks.getPath(), "jkspass");
        assertTrue(out, out.contains(jks.getPath() + " alreadycontains signer"));
        KeyStore after = KeyStore.getInstance("JKS");
        after.load(new FileInputStream(jks), "jkspass".toCharArray());
        assertEquals(s.cert, after.getCertificate("signer"));
        // Re-running keeps the first entry and adds nothing.
        assertEquals(1, after.size());
    }

    @Test
    public void tooFewArgumentsPrintsUsage() throws Exception {
        assertTrue(run("PKCS12", "x.p12").startsWith("Usage: keymovep12"));
    }
}
