/*
 * Stand-in for the RA service that ZJYD.getCertBySerialNumber asks; not the real service.
 * It listens on 127.0.0.1 only and serves until stopped. Each connection carries one DataPacket:
 * a Query with raSelectCertBySerialNumber is answered from a folder of certificate files (PEM
 * or DER), anything else with a non-zero status and QM_RETURN_ERROR_INFO.
 *
 *   java -cp 002_tools/target/classes stubs/ra/RAServer.java <port> <folder>
 */
package com.obrenor.server.tools;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

public class RAServer {
    public static void main(String[] args) throws Exception {
        File folder = new File(args[1]);
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50,
                InetAddress.getByName("127.0.0.1"))) {
            while (true) {
                try (Socket client = server.accept()) {
                    answer(DataPacket.getInstance(client.getInputStream()), folder)
                            .serialize(client.getOutputStream());
                } catch (Exception e) {
                    System.err.println("RAServer: " + e);
                }
            }
        }
    }

    static DataPacket answer(DataPacket request, File folder) {
        DataPacket reply = new DataPacket();
        try {
            if (!"Query".equals(DataPacket.getValue("OPERATION", request))
                    || !"raSelectCertBySerialNumber".equals(
                            DataPacket.getValue("SQL_TEMPLATE_FILENAME", request))) {
                throw new IllegalArgumentException("unsupported request");
            }
            String serial = DataPacket.getValue("CERT_SERIALNUMBER", request);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            int count = 0;
            for (File f : folder.listFiles()) {
                X509Certificate cert;
                try (FileInputStream in = new FileInputStream(f)) {
                    cert = (X509Certificate) cf.generateCertificate(in);
                }
                if (cert.getSerialNumber().toString(16).equalsIgnoreCase(serial) && count++ == 0) {
                    reply.getNVRepository().add(new NameValuePair("CERT_SIGN_BUF",
                            Base64.getEncoder().encodeToString(cert.getEncoded())));
                }
            }
            reply.getNVRepository().add(new NameValuePair("SQL_RECORDS_COUNT", String.valueOf(count)));
        } catch (Exception e) {
            reply = new DataPacket();
            reply.setStatus(1);
            reply.getNVRepository().add(new NameValuePair("QM_RETURN_ERROR_INFO", String.valueOf(e)));
        }
        return reply;
    }
}
