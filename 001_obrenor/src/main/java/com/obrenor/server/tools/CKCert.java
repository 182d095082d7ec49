/*
 * Holds two built-in lists of certificate texts: sixteen in certbufs for checking certificates,
 * and three in SignCerts for checking who signed a license. GetLicense reads the file named by
 * Licensefile from a given directory as text. GetLicenseCerts splits that text at "&" into a
 * signature and a signed part, and verifies the signature. It then requires the signer's
 * certificate to pass CheckCert against SignCerts, and parses the signed part, split at "#", into
 * a collection of certificates. CheckCert accepts a collection only when each certificate shares a
 * public key with, or verifies under, some built-in entry. The static blocks run in text order
 * when the class loads, so both arrays and both split markers are set before any method reads
 * them.
 */
package com.obrenor.server.tools;

import com.obrenor.util.StringSplit;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * All members are static, so the certificate arrays, split markers and license file name are
 * shared by every caller in the process and can be changed by any code that reaches these public
 * fields.
 */
public class CKCert {
    /**
     * Name of the license file that GetLicense looks for inside the directory it is given; the
     * full path is that directory, a slash, then this name.
     */
    static String Licensefile = "cvmconfig";
    /**
     * Sets the length of certbufs; the static block below writes indices 0 through 15, so raising
     * this without adding entries leaves null slots that CheckCert would still pass to
     * CPM.parseCertificate.
     */
    public static int certnums = 16;
    /**
     * Certificate texts used by the one-argument CheckCert; each slot must hold one complete
     * certificate as a single string, because CheckCert hands each slot whole to
     * CPM.parseCertificate.
     */
    public static String[] certbufs = new String[certnums];

    //用于校验证书的CA证书
    static {
            // Each entry below is one certificate split over several string literals joined with
            // +; the literals are concatenated at compile time, so the line breaks carry no
            // meaning, but the pieces must stay in order and unchanged.
            certbufs[0] =
                    "MIICxDCCAi2gAwIBAgIQDPJeOWYiLd4l39sdTUMkLDANBgkqhkiG9w0BAQQF"
                            +
                            "ADCBwTELMAkGA1UEBhMCVVMxFzAVBgNVBAoTDlZlcmlTaWduLCBJbmMuMTww"
                            +
                            "OgYDVQQLEzNDbGFzcyAyIFB1YmxpYyBQcmltYXJ5IENlcnRpZmljYXRpb24g"
                            +
                            "QXV0aG9yaXR5IC0gRzIxOjA4BgNVBAsTMShjKSAxOTk4IFZlcmlTaWduLCBJ"
                            +
                            "bmMuIC0gRm9yIGF1dGhvcml6ZWQgdXNlIG9ubHkxHzAdBgNVBAsTFlZlcmlT"
                            +
                            "aWduIFRydXN0IE5ldHdvcmswHhcNMDExMDE5MDAwMDAwWhcNMTExMDE4MjM1"
                            +
                            "OTU5WjBgMR0wGwYDVQQKExRpVHJ1c2NoaW5hIENvLiwgTHRkLjEfMB0GA1UE"
                            +
                            "CxMWVmVyaVNpZ24gVHJ1c3QgTmV0d29yazEeMBwGA1UEAxMVaVRydXNjaGlu"
                            +
                            "YSBDbGFzcyAyIENBMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDdmwKu"
                            +
                            "OfNT3HzeRH6Ple34TSO9Qv/kdNzTiVeTzUrSc53AvUXSlyk6S8/jmrFmD4GB"
                            +
                            "VY6tDfwYsoBPhzMVbbcJ7A438jvOSizQeUfasFj9EkCaIU4+HvHJ1pDSXNqr"
                            +
                            "aaRdqu1wSidMKo7yrbrZ84Al6RzJLFmYXROqr4KF4xEhEwIDAQABox0wGzAM"
                            +
                            "BgNVHRMEBTADAQH/MAsGA1UdDwQEAwIBBjANBgkqhkiG9w0BAQQFAAOBgQCP"
                            +
                            "ysGkdp6HssYOoXNS9OtQlusn0iUNzPmVv1dkQk554NVf8ZeixZNhtaiJ8BWR"
                            +
                            "AFqTlq/eNcdqlaHSqQCFpRku4NFoPu8agANFN4m3MLfNg0NN5o+qW8uRfi99"
                            +
                            "EKe3gQCYN56Cf9tQhyC1+XRx9bOPVfZqKtKFmu/u1IiUzjS3ow==";

            // CheckCert tries entries in index order and stops at the first match, so the order of
            // entries affects only how many are tried, not whether a certificate is accepted.
            certbufs[1] =
                    "MIICAjCCAWsCEH1Smmcs2DpdPook7OyTImEwDQYJKoZIhvcNAQEFBQAwQjEL"
                            +
                            "MAkGA1UEBhMCVVMxFzAVBgNVBAoTDlZlcmlTaWduLCBJbmMuMRowGAYDVQQL"
                            +
                            "ExFDbGFzcyAxIFRFU1QgUk9PVDAeFw05OTA2MTUwMDAwMDBaFw0yNjAxMDYy"
                            +
                            "MzU5NTlaMEIxCzAJBgNVBAYTAlVTMRcwFQYDVQQKEw5WZXJpU2lnbiwgSW5j"
                            +
                            "LjEaMBgGA1UECxMRQ2xhc3MgMSBURVNUIFJPT1QwgZ8wDQYJKoZIhvcNAQEB"
                            +
                            "BQADgY0AMIGJAoGBAMN9h73e5XTLmeIjxHrW3lwelk1JiwzLNQpQCHTAYPx5"
                            +
                            "iBxGdqtcCsrynkR8dKN20DZnj//82ADbpBipKprowwRRJZc9tlp2n/5zYHP3"
                            +
                            "p3oYVEDpeAzJCsXp4Np3R+xFbh9yfHbtUeZsY9Zj0LwnNyyvlIH7+T+9j6tH"
                            +
                            "QyMmS8CrAgMBAAEwDQYJKoZIhvcNAQEFBQADgYEAX7Kks9tKfxapzjt2mLJb"
                            +
                            "SLTJrNAWmn1skI0YFNgid0n0nTGpKqx8aPi7MJEaeHRdobecQxcPVBNAlY0t"
                            +
                            "JPJjgIX8FaOIfPlmVAxdqdda7R8jLk3rDD0hUQafF192WEu8rDYeZnsPv7Dz"
                            +
                            "prhWDTFnDY/dJVlURNXgrwdNLan9IuQ=";

            certbufs[2] =
                    "MIIBfjCCASgCEQDasfwmHmtCHz3+tiddsW4TMA0GCSqGSIb3DQEBBAUAMEIx"
                            +
                            "CzAJBgNVBAYTAlVTMRcwFQYDVQQKEw5WZXJpU2lnbiwgSW5jLjEaMBgGA1UE"
                            +
                            "CxMRQ2xhc3MgMiBURVNUIFJPT1QwHhcNOTgwMTA2MDAwMDAwWhcNMjYwMTA2"
                            +
                            "MjM1OTU5WjBCMQswCQYDVQQGEwJVUzEXMBUGA1UEChMOVmVyaVNpZ24sIElu"
                            +
                            "Yy4xGjAYBgNVBAsTEUNsYXNzIDIgVEVTVCBST09UMFwwDQYJKoZIhvcNAQEB"
                            +
                            "BQADSwAwSAJBAMFfvXdFz+3r1V/RKOVay6vuc6cNMIIzoH0nXoRAbjHYilcn"
                            +
                            "OovfPbNBnuO9iJuYZrVQ1OeUPRaURfRksRKAVv0CAwEAATANBgkqhkiG9w0B"
                            +
                            "AQQFAANBAD+L8TUdum8hjsohSIwVwTh80X5gPCnfvv+FVwwzciA2fguFvAij"
                            +
                            "MtTXgvNKqeB7LMeq5fPpqyKz6gCBSbbo5oo=";

            certbufs[3] =
                    "MIIBfTCCAScCECqE8bGbMTHJOnRjeycvx5swDQYJKoZIhvcNAQEEBQAwQjEL"
                            +
                            "MAkGA1UEBhMCVVMxFzAVBgNVBAoTDlZlcmlTaWduLCBJbmMuMRowGAYDVQQL"
                            +
                            "ExFDbGFzcyAzIFRFU1QgUk9PVDAeFw05ODAxMDYwMDAwMDBaFw0yNjAxMDYy"
                            +
                            "MzU5NTlaMEIxCzAJBgNVBAYTAlVTMRcwFQYDVQQKEw5WZXJpU2lnbiwgSW5j"
                            +
                            "LjEaMBgGA1UECxMRQ2xhc3MgMyBURVNUIFJPT1QwXDANBgkqhkiG9w0BAQEF"
                            +
                            "AANLADBIAkEA/BqBmZCK217+WPZN/smNowkW0GVxLN1Tk0g8NKykc1tjG+rk"
                            +
                            "0tXUr+zs1EzXKhHzpprW8vRVUuecMQN5JdQP7QIDAQABMA0GCSqGSIb3DQEB"
                            +
                            "BAUAA0EAKCjKdZ7nXWtVggZ/SbEtzXxFoFWCAPHuQ81bArdN0UH0P2Nstn+6"
                            +
                            "otb7D0ht9mTYMKMa3raQ6KOFuMMk7/Fqfw==";
            certbufs[4] =
                    "MIICoDCCAgmgAwIBAgIQLGrnncEoubGI8HqJibZ8hDANBgkqhkiG9w0BAQQF"
                            +
                            "ADBkMR4wHAYDVQQKExVpVHJ1cyBDaGluYSBDby4sIEx0ZC4xHzAdBgNVBAsT"
                            +
                            "FkZvciBUZXN0IFB1cnBvc2VzIE9ubHkxITAfBgNVBAMTGGlUcnVzIENoaW5h"
                            +
                            "IFJvb3QgVGVzdCBDQTAeFw0wMDExMTAwMDAwMDBaFw0wNTExMDkyMzU5NTla"
                            +
                            "MIGDMR4wHAYDVQQKExVpVHJ1cyBDaGluYSBDby4sIEx0ZC4xHzAdBgNVBAsT"
                            +
                            "FkZvciBUZXN0IFB1cnBvc2VzIE9ubHkxQDA+BgNVBAMTN2lUcnVzIENoaW5h"
                            +
                            "IENOIEVudGVycHJpc2UgSW5kaXZpZHVhbCBTdWJzY3JpYmVyIFRlc3QgQ0Ew"
                            +
                            "gZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBANI4L8gnevIqx5YbOE0qDZZv"
                            +
                            "dSBoHMJ7gjeu3WKL9zq2t6PB92Nq8qs7HYQ4CLCCrGfU7//hNrDTn5Fl0hYC"
                            +
                            "Npadx" +
                            "LZQyPTalH4nlKUZONBzzY38oYegG21AglOqAOu/R977Uh0TLDhrHDIVrr3Qs"
                            +
                            "UYjbUT97myJXd+q9R8eN/X3AgMBAAGjMzAxMA8GA1UdEwQIMAYBAf8CAQAw"
                            +
                            "CwYDVR0PBAQDAgEGMBEGCWCGSAGG+EIBAQQEAwIBBjANBgkqhkiG9w0BAQQF"
                            +
                            "AAOBgQAMCVtpv46eddGphmR472QWlQ0hrWqB57VCQ4+ZI8VDxVCpaad4jLOc"
                            +
                            "pNTz1HcyTaf+DYY/+g5zDIsAKIxSJ4EoEoJJ1AnTBeSNeXo27K1OmtVxOw9C"
                            +
                            "xmvKWObaLwvBkd+CIaMSXI4KTknENI4P6jWRLTJA/dPS+4zP7qqiHf1LcQ==";
            // From this entry on, each + sits on the same line as its piece; the layout differs
            // but the resulting string is built the same way.
            certbufs[5] =
                    "MIICajCCAdOgAwIBAgIQaMh5k39vFH/lMKUD7p/3gDANBgkqhkiG9w0BAQQF" +
                            "ADBkMR4wHAYDVQQKExVpVHJ1cyBDaGluYSBDby4sIEx0ZC4xHzAdBgNVBAsT" +
                            "FkZvciBUZXN0IFB1cnBvc2VzIE9ubHkxITAfBgNVBAMTGGlUcnVzIENoaW5h" +
                            "IFJvb3QgVGVzdCBDQTAeFw0wMDExMTAwMDAwMDBaFw0xNTExMDkyMzU5NTla" +
                            "MGQxHjAcBgNVBAoTFWlUcnVzIENoaW5hIENvLiwgTHRkLjEfMB0GA1UECxMW" +
                            "Rm9yIFRlc3QgUHVycG9zZXMgT25seTEhMB8GA1UEAxMYaVRydXMgQ2hpbmEg" +
                            "Um9vdCBUZXN0IENBMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC9ln37" +
                            "30czqCG9RrFP2TOVikNSxehE+m/zg6oi7osrKQZJpLnbt5zFeYKSHs2JnqSf" +
                            "fcDGBfVSwZkTGPFrcq2QasyMQ0sA70RY/4IfAqL0Yb2K3nTsHNNOY6tMdlAT" +
                            "i3+axaeAYx0dP0R7AvoBxLvJNRkG9xleaiiggHa9b5+2BQIDAQABox0wGzAM" +
                            "BgNVHRMEBTADAQH/MAsGA1UdDwQEAwIBBjANBgkqhkiG9w0BAQQFAAOBgQB9" +
                            "FFlKLfJLsE0GpnGvEdwW5dPKDzskaoqTBhZl1IBXF+Wy4cvrvKrb2baV4ZBG" +
                            "cIpUWnYvg2QPPzdNzvRM6j6e18wOOTXB8BrwOFeIoQdxHp+yo41Ntn7vGjhe" +
                            "AHa65YgWI3+BDI2IgaZpQoKyI6ta21x2Ea0wFaMb8Bj7R33Vyw==";
            certbufs[6] =
                    "MIICxDCCAi2gAwIBAgIQDPJeOWYiLd4l39sdTUMkLDANBgkqhkiG9w0BAQQF" +
                            "ADCBwTELMAkGA1UEBhMCVVMxFzAVBgNVBAoTDlZlcmlTaWduLCBJbmMuMTww" +
                            "OgYDVQQLEzNDbGFzcyAyIFB1YmxpYyBQcmltYXJ5IENlcnRpZmljYXRpb24g" +
                            "QXV0aG9yaXR5IC0gRzIxOjA4BgNVBAsTMShjKSAxOTk4IFZlcmlTaWduLCBJ" +
                            "bmMuIC0gRm9yIGF1dGhvcml6ZWQgdXNlIG9ubHkxHzAdBgNVBAsTFlZlcmlT" +
                            "aWduIFRydXN0IE5ldHdvcmswHhcNMDExMDE5MDAwMDAwWhcNMTExMDE4MjM1" +
                            "OTU5WjBgMR0wGwYDVQQKExRpVHJ1c2NoaW5hIENvLiwgTHRkLjEfMB0GA1UE" +
                            "CxMWVmVyaVNpZ24gVHJ1c3QgTmV0d29yazEeMBwGA1UEAxMVaVRydXNjaGlu" +
                            "YSBDbGFzcyAyIENBMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDdmwKu" +
                            "OfNT3HzeRH6Ple34TSO9Qv/kdNzTiVeTzUrSc53AvUXSlyk6S8/jmrFmD4GB" +
                            "VY6tDfwYsoBPhzMVbbcJ7A438jvOSizQeUfasFj9EkCaIU4+HvHJ1pDSXNqr" +
                            "aaRdqu1wSidMKo7yrbrZ84Al6RzJLFmYXROqr4KF4xEhEwIDAQABox0wGzAM" +
                            "BgNVHRMEBTADAQH/MAsGA1UdDwQEAwIBBjANBgkqhkiG9w0BAQQFAAOBgQCP" +
                            "ysGkdp6HssYOoXNS9OtQlusn0iUNzPmVv1dkQk554NVf8ZeixZNhtaiJ8BWR" +
                            "AFqTlq/eNcdqlaHSqQCFpRku4NFoPu8agANFN4m3MLfNg0NN5o+qW8uRfi99" +
                            "EKe3gQCYN56Cf9tQhyC1+XRx9bOPVfZqKtKFmu/u1IiUzjS3ow==";
            certbufs[7] =
                    "MIICajCCAdOgAwIBAgIQNDZiNDJjMmQ3OTE2NzMyMDANBgkqhkiG9w0BAQQF" +
                            "ADBhMR0wGwYDVQQKExRpVHJ1c2NoaW5hIENvLiwgTHRkLjEeMBwGA1UECxMV" +
                            "Q2hpbmVzZSBUcnVzdCBOZXR3b3JrMSAwHgYDVQQDExdpVHJ1c2NoaW5hIENO" +
                            "IFJvb3QgQ0EtMjAeFw0wMTEwMDEwMDAwMDBaFw0wNjA5MzAyMzU5NTlaMGcx" +
                            "HTAbBgNVBAoTFGlUcnVzY2hpbmEgQ28uLCBMdGQuMR4wHAYDVQQLExVDaGlu" +
                            "ZXNlIFRydXN0IE5ldHdvcmsxJjAkBgNVBAMTHWlUcnVzY2hpbmEgQ04gRW50" +
                            "ZXJwcmlzZSBDQS0yMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDrtHgz" +
                            "cmG/6Zmdm7WY+ULHTS1X49IhjYrh1de5vSSA3uWI7JABLZyjIZc8zk2NcN2t" +
                            "BZ/nxIf2ZoLCYbezOehYYmpuci0gsVbqOsIyHnRaDIrA/Di95Fc6JAeEOvTg" +
                            "/h6oe+emidLiLMinmGkpzQZ7cZfaWG+8NMYDH0RkXFLxNQIDAQABox0wGzAM" +
                            "BgNVHRMEBTADAQH/MAsGA1UdDwQEAwIBBjANBgkqhkiG9w0BAQQFAAOBgQCV" +
                            "lhtq+hwoQVQFEJZ/3Gb0Mxzc9APaCN6C6OmvGiyMjPzJED4o4uRiIcHQTSKx" +
                            "SNCWVpcqSoyYdP/eqJZ43sWMLhb9kaVx/oIJpG9CCkQ6ug+BS5My5IFsXUV5" +
                            "I68S7FLD0Gesy+T79H9PbDwLa8M9xRDa9djvSbP8mQbHGqF4wQ==";
            certbufs[8] =
                    "MIIC1zCCAkCgAwIBAgIQYjNmYjgzNDBlMWEwYjEwZjANBgkqhkiG9w0BAQQF" +
                            "ADBhMR0wGwYDVQQKExRpVHJ1c2NoaW5hIENvLiwgTHRkLjEeMBwGA1UECxMV" +
                            "Q2hpbmVzZSBUcnVzdCBOZXR3b3JrMSAwHgYDVQQDExdpVHJ1c2NoaW5hIENO" +
                            "IFJvb3QgQ0EtMjAeFw0wMTEwMDEwMDAwMDBaFw0wNjA5MzAyMzU5NTlaMIG9" +
                            "MR0wGwYDVQQKExRpVHJ1c2NoaW5hIENvLiwgTHRkLjEeMBwGA1UECxMVQ2hp" +
                            "bmVzZSBUcnVzdCBOZXR3b3JrMUAwPgYDVQQLEzdUZXJtcyBvZiB1c2UgYXQg" +
                            "aHR0cHM6Ly93d3cuaXRydXMuY29tLmNuL2N0bnJwYSAoYykyMDAxMTowOAYD" +
                            "VQQDEzFpVHJ1c2NoaW5hIENOIEVudGVycHJpc2UgSW5kaXZpZHVhbCBTdWJz" +
                            "Y3JpYmVyIENBMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDa7WUEcKCn" +
                            "Pdj2eqQDkUUOIWuGRZ2ODRzkA+Nmb2FdncOF0BiHA3GX55espa+vsNKIJYho" +
                            "bNeS+xlcgm8YlMU5hED1VI1+We1SfFR5wtA4yp7g3pKrDUuLi/MucsDu/jdq" +
                            "Tu8fymbFDRbouDdj5j8tDgSFsnPEuwnnN7a9ehDxrwIDAQABozMwMTAPBgNV" +
                            "HRMECDAGAQH/AgEAMBEGCWCGSAGG+EIBAQQEAwIBBjALBgNVHQ8EBAMCAQYw" +
                            "DQYJKoZIhvcNAQEEBQADgYEAHGYDr9iM5MQ97/Mx0MJwnyBNknKkfh5Flazr" +
                            "hZbLRwiTx7mJ7p+xElv6w8L3Fdaqopxe+iMjayz6FAnRwwPymeCal9DRM+OJ" +
                            "0RiGWZ+ytRHJM/8QH5bqIQVbtDg9/4Qc+Ps8wJg7FOdnSBPnqel7It6KJJKi" +
                            "Xb/YIPNvoNwetDI=";

            certbufs[9] =
                    "MIICZDCCAc2gAwIBAgIQYzM0OTE5M2VlMTRjNjg2ZDANBgkqhkiG9w0BAQQF" +
                            "ADBhMR0wGwYDVQQKExRpVHJ1c2NoaW5hIENvLiwgTHRkLjEeMBwGA1UECxMV" +
                            "Q2hpbmVzZSBUcnVzdCBOZXR3b3JrMSAwHgYDVQQDExdpVHJ1c2NoaW5hIENO" +
                            "IFJvb3QgQ0EtMTAeFw0wMTEwMDEwMDAwMDBaFw0xMTA5MzAyMzU5NTlaMGEx" +
                            "HTAbBgNVBAoTFGlUcnVzY2hpbmEgQ28uLCBMdGQuMR4wHAYDVQQLExVDaGlu" +
                            "ZXNlIFRydXN0IE5ldHdvcmsxIDAeBgNVBAMTF2lUcnVzY2hpbmEgQ04gUm9v" +
                            "dCBDQS0xMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDN/5M/96agxV2R" +
                            "fOa6Xb5nyMLAPBJxCILJhAmQURpvFW+6Wj666oGmw9kVnF4Dgmx32iOw1zhV" +
                            "HoUqBo1ctxBzhXqhF555trpjyc9mxIUG1Vvs+xIjp9k8rdYysMdH/p1b/6kq" +
                            "OIvuhribk+do02BsJ9qtUawvv7BGaAsoXeycNQIDAQABox0wGzAMBgNVHRME" +
                            "BTADAQH/MAsGA1UdDwQEAwIBBjANBgkqhkiG9w0BAQQFAAOBgQAw1zkgCx06" +
                            "jISECfBUfBS0+FGKjnhyRJSz9OxcpFYB5IXdXAbotz/3CAbuJLuxQ1dLtRt5" +
                            "pO/nIbslMlPyBTxH3KjgipJXiUKbAKKByVa2x5Z7XY2BNm2/TPvAlgUK9koU" +
                            "WX3nDED5ewgIqDAKTGUcp+Vf46bdBbxC9w1DpxtgnQ==";

            certbufs[10] =
                    "MIICZDCCAc2gAwIBAgIQNjNiMTFkNTk2MGE5NjE5YjANBgkqhkiG9w0BAQQF" +
                            "ADBhMR0wGwYDVQQKExRpVHJ1c2NoaW5hIENvLiwgTHRkLjEeMBwGA1UECxMV" +
                            "Q2hpbmVzZSBUcnVzdCBOZXR3b3JrMSAwHgYDVQQDExdpVHJ1c2NoaW5hIENO" +
                            "IFJvb3QgQ0EtMjAeFw0wMTEwMDEwMDAwMDBaFw0xMTA5MzAyMzU5NTlaMGEx" +
                            "HTAbBgNVBAoTFGlUcnVzY2hpbmEgQ28uLCBMdGQuMR4wHAYDVQQLExVDaGlu" +
                            "ZXNlIFRydXN0IE5ldHdvcmsxIDAeBgNVBAMTF2lUcnVzY2hpbmEgQ04gUm9v" +
                            "dCBDQS0yMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDrX7F83JvCErkM" +
                            "3mIXCIHlODO/4d427CR/pF0LQf89KJdRJAKoBYT3gj9OhK/UKMZUmkyFypxU" +
                            "ux6aOWEl5TQMeM4QZjDMxG5dGWLmOWatR59PdKay+GG7sSATQh/PPkQapAL1" +
                            "z1RDyJesuTiEX5ZnBHPFzhbLBjOL6vyG+vFuLQIDAQABox0wGzAMBgNVHRME" +
                            "BTADAQH/MAsGA1UdDwQEAwIBBjANBgkqhkiG9w0BAQQFAAOBgQB2bYjXvOnC" +
                            "SjWIxmRbidGw2OhRHGZMTxp7Wsvk2aS1Tn8orsjqRayqRFdw1Nr5UR2f+Z4d" +
                            "O53cc9cV8rGu013kfXdspOTf1ipQes5griwkLAjIYMNSxOzeyWK/PrgEcCFi" +
                            "wwxn5qRsvVrdvqUbNkOzBhHNC7UnTp0INwqaWxnIOg==";
            certbufs[11] =
                    "MIICZDCCAc2gAwIBAgIQMTk0MTA5MTM2ODhmZWZlMjANBgkqhkiG9w0BAQQF" +
                            "ADBhMR0wGwYDVQQKExRpVHJ1c2NoaW5hIENvLiwgTHRkLjEeMBwGA1UECxMV" +
                            "Q2hpbmVzZSBUcnVzdCBOZXR3b3JrMSAwHgYDVQQDExdpVHJ1c2NoaW5hIENO" +
                            "IFJvb3QgQ0EtMzAeFw0wMTEwMDEwMDAwMDBaFw0xMTA5MzAyMzU5NTlaMGEx" +
                            "HTAbBgNVBAoTFGlUcnVzY2hpbmEgQ28uLCBMdGQuMR4wHAYDVQQLExVDaGlu" +
                            "ZXNlIFRydXN0IE5ldHdvcmsxIDAeBgNVBAMTF2lUcnVzY2hpbmEgQ04gUm9v" +
                            "dCBDQS0zMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCldkz+y/nGV5Pm" +
                            "JZMvFFmLT+/0w7VoLezSmTAnjslr1/e3aPKHr42BeqW2yUBQyJ4RtHSH55qB" +
                            "i23nXdEMXye8aGFLIn4ZgSemLZs0hdnUVA/H4S+dw/6+vlRFJEdi+m1U8O2k" +
                            "ZdB3e4h1iNpmjIH3voAiq5c/vayCqVDb/MWY6wIDAQABox0wGzAMBgNVHRME" +
                            "BTADAQH/MAsGA1UdDwQEAwIBBjANBgkqhkiG9w0BAQQFAAOBgQBmD+p9nPJq" +
                            "cT8bNQVVaSeYbwfOF2vA3ET9+hY7HX/+MNo/k4IBf5hB/a7zYobaDVMOLpc8" +
                            "dmUFZmMNYOqky4NG7e9ZwkK35BXA4O7C8SPN8vMItVjL7RJ9w+hKFy6eF1gY" +
                            "1csDc9pZvHDRCOrhCWMSX1xayEDeSEEXaRaTLv27wA==";

            certbufs[12] =
                    "MIICvTCCAiagAwIBAgIQMjA1MjRkMDY1ZjFhNTE2ZjANBgkqhkiG9w0BAQQF" +
                            "ADBhMR0wGwYDVQQKExRpVHJ1c2NoaW5hIENvLiwgTHRkLjEeMBwGA1UECxMV" +
                            "Q2hpbmVzZSBUcnVzdCBOZXR3b3JrMSAwHgYDVQQDExdpVHJ1c2NoaW5hIENO" +
                            "IFJvb3QgQ0EtMzAeFw0wMTEwMDEwMDAwMDBaFw0wNjA5MzAyMzU5NTlaMIGj" +
                            "MR0wGwYDVQQKExRpVHJ1c2NoaW5hIENvLiwgTHRkLjEeMBwGA1UECxMVQ2hp" +
                            "bmVzZSBUcnVzdCBOZXR3b3JrMUAwPgYDVQQLEzdUZXJtcyBvZiB1c2UgYXQg" +
                            "aHR0cHM6Ly93d3cuaXRydXMuY29tLmNuL2N0bnJwYSAoYykyMDAxMSAwHgYD" +
                            "VQQDExdpVHJ1c2NoaW5hIENOIFNlcnZlciBDQTCBnzANBgkqhkiG9w0BAQEF" +
                            "AAOBjQAwgYkCgYEAxyY7xhv379TbQTTGFWyzOgWL0OlXitprOfv0Sn79dlj1" +
                            "bynJWdIEQ9/YvcnOV8twEVajAFxZfGCpMs3gahQHMNRNZcIJYk2w1KU2EErM" +
                            "vlTdYGeX3N9JA/eganhGXUaKufr9VHWOUn3KihL8sE/dCtHMKAkYtU3HfwU3" +
                            "0gAHfQUCAwEAAaMzMDEwDwYDVR0TBAgwBgEB/wIBADARBglghkgBhvhCAQEE" +
                            "BAMCAQYwCwYDVR0PBAQDAgEGMA0GCSqGSIb3DQEBBAUAA4GBAFlqbaZh6Sqd" +
                            "T0DBIVzvMINxNiAToGbGJefFO5EyIzsl2dtJPgrtMyHMuSVh9WM4nu6+Rog5" +
                            "7i97pF9cNny3Wz7XZAeaPYgRNurZPXn/CSCZ72LK/7R5mzL6pKq6xUBNz8ML" +
                            "TjEyQMnGdNmBk3a1fVtZW7DY1V04yCVhr+8+QcMq";
            certbufs[13] =
                    "MIIDJTCCAo6gAwIBAgIQBITKsQiACgFi7s9KmvlLijANBgkqhkiG9w0BAQQF" +
                            "ADBCMQswCQYDVQQGEwJVUzEXMBUGA1UEChMOVmVyaVNpZ24sIEluYy4xGjAY" +
                            "BgNVBAsTEUNsYXNzIDEgVEVTVCBST09UMB4XDTAwMTEwMTAwMDAwMFoXDTA1" +
                            "MTAzMTIzNTk1OVowgeUxHjAcBgNVBAoTFWlUcnVzIENoaW5hIENvLiwgTHRk" +
                            "LjEfMB0GA1UECxMWVmVyaVNpZ24gVHJ1c3QgTmV0d29yazE8MDoGA1UECxMz" +
                            "VGVybXMgb2YgdXNlIGF0ICBodHRwczovL3d3dy5pdHJ1cy5jb20uY24vcnBh" +
                            "IChjKTAxMR8wHQYDVQQLExZGb3IgdGVzdCBwdXJwb3NlcyBvbmx5MUMwQQYD" +
                            "VQQDEzppVHJ1cyBDaGluYSBDbGFzcyAxIENvbnN1bWVyIEluZGl2aWR1YWwg" +
                            "U3Vic2NyaWJlciBUZXN0IENBMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKB" +
                            "gQDQOpWvqo11EE+VcML6RGMSPk4NNRoUAkya56hgKDBJgBSC0g3G51TvzIwR" +
                            "YZFG8HSxtXsaBrmI4nZpr3FZwt4siRT6bF76VjrvP6ENI5Yz6ZJATPXaPhBf" +
                            "x7qzWPAIX8HTYdQnah4ckHYuI29ebzH5d8UPUHZ9iT3S+QaJlvHFAwIDAQAB" +
                            "o3gwdjAPBgNVHRMECDAGAQH/AgEAMEMGA1UdIAQ8MDowOAYKYIZIAYb4RQEH" +
                            "HTAqMCgGCCsGAQUFBwIBFhxodHRwczovL3d3dy5pdHJ1cy5jb20uY24vcnBh" +
                            "MAsGA1UdDwQEAwIBBjARBglghkgBhvhCAQEEBAMCAQYwDQYJKoZIhvcNAQEE" +
                            "BQADgYEAKDH/XjT55kwEsmslIxCSmnT6wuympwSpdfA8x3ebcJaNHTbbZJFf" +
                            "Bq8zQjr87mT91vna2UgBb/efwqjs3qMfT7bLbl8mGtc92feFPpZWzPMnmRtZ" +
                            "ZpYy7wIOFX+9YvNqqUVDmgLGkiZRAGQSty6DTIJxeeabxzK6WDI/xLDO/DQ=";

            certbufs[14] =
                    "MIIDejCCAuOgAwIBAgIQY2HRBgk/qrtAe31Uoxg4QTANBgkqhkiG9w0BAQQF" +
                            "ADCBwTELMAkGA1UEBhMCVVMxFzAVBgNVBAoTDlZlcmlTaWduLCBJbmMuMTww" +
                            "OgYDVQQLEzNDbGFzcyAyIFB1YmxpYyBQcmltYXJ5IENlcnRpZmljYXRpb24g" +
                            "QXV0aG9yaXR5IC0gRzIxOjA4BgNVBAsTMShjKSAxOTk4IFZlcmlTaWduLCBJ" +
                            "bmMuIC0gRm9yIGF1dGhvcml6ZWQgdXNlIG9ubHkxHzAdBgNVBAsTFlZlcmlT" +
                            "aWduIFRydXN0IE5ldHdvcmswHhcNMDExMDE4MDAwMDAwWhcNMDYxMDE3MjM1" +
                            "OTU5WjCBujEdMBsGA1UEChMUaVRydXNjaGluYSBDby4sIEx0ZC4xHzAdBgNV" +
                            "BAsTFlZlcmlTaWduIFRydXN0IE5ldHdvcmsxOzA5BgNVBAsTMlRlcm1zIG9m" +
                            "IHVzZSBhdCBodHRwczovL3d3dy5pdHJ1cy5jb20uY24vcnBhIChjKTAxMTsw" +
                            "OQYDVQQDEzJpVHJ1c2NoaW5hIENsYXNzIDIgT25TaXRlIEluZGl2aWR1YWwg" +
                            "U3Vic2NyaWJlciBDQTCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAxhaw" +
                            "pN+XLDd8SgmuFhd8Y/fbz6Fjr9kdJplVL0SbwBGFjgHei0fwvO5QGe8KOwPi" +
                            "qoVvxPdgEsYvBqOzUqyyO/daayQ6Z/tjZ7Cc8gfB5jxSP9IciVMNmP23FRpF" +
                            "yqC64nu+NDPode37PqKHfi00ibGECzCmxIxKGcWa8d5UpfMCAwEAAaN4MHYw" +
                            "QwYDVR0gBDwwOjA4BgpghkgBhvhFAQckMCowKAYIKwYBBQUHAgEWHGh0dHBz" +
                            "Oi8vd3d3Lml0cnVzLmNvbS5jbi9ycGEwCwYDVR0PBAQDAgEGMA8GA1UdEwQI" +
                            "MAYBAf8CAQAwEQYJYIZIAYb4QgEBBAQDAgEGMA0GCSqGSIb3DQEBBAUAA4GB" +
                            "AHDjRTIGZTt7Mnn4xlef2NxJxXxkNlcmeSFC5xtJzT4xxfV6agUYlhkPJUc1" +
                            "0wCDuy7VlrFkLfIyao7brA3J/8IO6A+vCdDpUmwDpdJqNTizmplDmkFlCgt6" +
                            "NZo5spvfsr6XoSx0Z/RzcIFdXjzUqypmQeb1diZEE1aFMt9nJZO1";

            // Last slot, index 15, which is certnums - 1; adding a certificate needs a larger
            // certnums and a new slot after this one.
            certbufs[15] =
                    "MIIDPTCCAqagAwIBAgIQdtObmGjA4dxODowTf4ZE6zANBgkqhkiG9w0BAQQF" +
                            "ADBfMQswCQYDVQQGEwJVUzEXMBUGA1UEChMOVmVyaVNpZ24sIEluYy4xNzA1" +
                            "BgNVBAsTLkNsYXNzIDEgUHVibGljIFByaW1hcnkgQ2VydGlmaWNhdGlvbiBB" +
                            "dXRob3JpdHkwHhcNMDExMDE4MDAwMDAwWhcNMDYxMDE3MjM1OTU5WjCBvDEd" +
                            "MBsGA1UEChMUaVRydXNjaGluYSBDby4sIEx0ZC4xHzAdBgNVBAsTFlZlcmlT" +
                            "aWduIFRydXN0IE5ldHdvcmsxOzA5BgNVBAsTMlRlcm1zIG9mIHVzZSBhdCBo" +
                            "dHRwczovL3d3dy5pdHJ1cy5jb20uY24vcnBhIChjKTAxMT0wOwYDVQQDEzRp" +
                            "VHJ1c2NoaW5hIENsYXNzIDEgQ29uc3VtZXIgSW5kaXZpZHVhbCBTdWJzY3Jp" +
                            "YmVyIENBMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC4bgMCoeiXvpYV" +
                            "T2PzcPXcSp3MVIMmJLfH+x5b+JnDACPCF/AQFGAoNBh7S/O/i63Pxoo6pBS/" +
                            "sIJ0iI8+ophe8W0wmxm97rpKo6dfn2e0j9QHgBeIgVuv2r6nwI71lzB2BAAt" +
                            "du68PZTrdkXVCwA0gwORv7VvMa2YMa+Wc6BeCwIDAQABo4GbMIGYMA8GA1Ud" +
                            "EwQIMAYBAf8CAQAwQwYDVR0gBDwwOjA4BgpghkgBhvhFAQckMCowKAYIKwYB" +
                            "BQUHAgEWHGh0dHBzOi8vd3d3Lml0cnVzLmNvbS5jbi9ycGEwCwYDVR0PBAQD" +
                            "AgEGMBEGCWCGSAGG+EIBAQQEAwIBBjAgBgNVHREEGTAXpBUwEzERMA8GA1UE" +
                            "AxMIQzFDMi0xLTEwDQYJKoZIhvcNAQEEBQADgYEAq6AQlfwWtC+E4Is428Qc" +
                            "iEqFlwjZ/KT9ySX/0qNg4W2QeebQhNwHlDXaxeiU6egfh89rXJZyFnuzRn50" +
                            "v6Zn2Q/oTtdrRAlRYjrDPUzBt76RZ/ODYd5Zu787d2GSYozuaVYDZg3BjMDF" +
                            "b/6YuunDMqlqDTtgoxz30lB48tgNpE8=";
    }

    //将某一个文件中所有字符读出，存放于一个字符数组中并且返回
    public static byte[] getBytesFromFile(String FileName) throws IOException {
	    // open file
	    File file = new File(FileName);
	    
	    // The stream is opened before the length is read; a missing or unreadable file makes
	    // FileInputStream throw FileNotFoundException, an IOException, straight to the caller.
	    InputStream is = new FileInputStream(file);

	    // get length of the file
	    long length = file.length();

	    // create byte array to contain the file contents
	    byte[] bytes = new byte[(int)length];

	    // read bytes from file
	    int offset = 0;
	    // Holds the count from the latest read call; read may return fewer bytes than asked for,
	    // so a single call is not enough to fill the array.
	    int numRead = 0;
	    
	    // Keeps reading until the array is full or read returns -1 at end of stream, each time
	    // asking only for the free space bytes.length - offset. For a 10-byte file read might
	    // return 6 and then 4, leaving offset at 10. An empty file gives a zero-length array and
	    // the loop never runs.
	    while (offset < bytes.length && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) 
	    {
	        // Moves the write position past the bytes just stored, so the next read appends after
	        // them instead of overwriting them.
	        offset += numRead;
	    }

	    // ensure all bytes have been read in
	    if (offset < bytes.length) 
	    	throw new IOException("Could not completely read file "+file.getName());

	    // close input stream
	    is.close();
	    
	    // Reaching here means offset equals the array length, since a short read ends in the
	    // IOException above; the size is fixed by the length taken before reading, so bytes added
	    // to the file later are not read.
	    return bytes;
	}  	
    /**
     * Three entries are set below; GetLicenseCerts accepts a license only when its signer's
     * certificate passes CheckCert against this array.
     */
    public static String SignCerts[];   //存放许可签名者的证书
    /**
     * Set to & in the static block below; GetLicenseCerts reads the part before it as the
     * signature and the part after it as the signed certificate text.
     */
    public static String SplitSignFlag;  //签名分割标志
    /**
     * Set to # below; GetLicenseCerts splits the signed certificate text at this marker into one
     * string per certificate.
     */
    public static String SplitCertFlag;  //证书间分割标识


	static{
    	// Runs after the first static block, because static initializers execute in text order;
    	// the array has three slots, so a new signer also needs a larger size here.
    	CKCert.SignCerts= new String[3];
    	// Like the certbufs entries, each signer entry is one whole certificate text, joined from
    	// literals and parsed by CPM.parseCertificate inside CheckCert.
    	CKCert.SignCerts[0] =
				"MIIEOTCCA6KgAwIBAgIQTYiNQjhp/wJIssLlLC44EzANBgkqhkiG9w0BAQUF" +
				"ADCBpzEXMBUGA1UEChMOVmVyaVNpZ24sIEluYy4xHzAdBgNVBAsTFlZlcmlT" +
				"aWduIFRydXN0IE5ldHdvcmsxOzA5BgNVBAsTMlRlcm1zIG9mIHVzZSBhdCBo" +
				"dHRwczovL3d3dy52ZXJpc2lnbi5jb20vcnBhIChjKTAxMS4wLAYDVQQDEyVW" +
				"ZXJpU2lnbiBDbGFzcyAzIENvZGUgU2lnbmluZyAyMDAxIENBMB4XDTAzMDIy" +
				"MTAwMDAwMFoXDTA0MDIyMTIzNTk1OVowgcgxCzAJBgNVBAYTAkNOMRAwDgYD" +
				"VQQIEwdCZWlqaW5nMRAwDgYDVQQHEwdCZWlqaW5nMR0wGwYDVQQKFBRpVHJ1" +
				"c2NoaW5hIENvLiwgTHRkLjE+MDwGA1UECxM1RGlnaXRhbCBJRCBDbGFzcyAz" +
				"IC0gTWljcm9zb2Z0IFNvZnR3YXJlIFZhbGlkYXRpb24gdjIxFzAVBgNVBAsU" +
				"DlNlcnZpY2UgQ2VudGVyMR0wGwYDVQQDFBRpVHJ1c2NoaW5hIENvLiwgTHRk" +
				"LjCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAxEy3YUOXgEC3RAobDp7d" +
				"NwuYbtJ77k3RbGg72CSvflXMStel4QyxRftrMolSmwtfvhbCDyGc57YjCE9I" +
				"pSdE/usjg/SZs+1aQgA9Ytr85puiXrcwC4vdoBTl/h3X7VDe2UypqpQLMBmV" +
				"5ZJvsEclbOMJ5dckfs/Jgj/YeqA4f/ECAwEAAaOCAUEwggE9MAkGA1UdEwQC" +
				"MAAwDgYDVR0PAQH/BAQDAgeAMEIGA1UdHwQ7MDkwN6A1oDOGMWh0dHA6Ly9j" +
				"cmwudmVyaXNpZ24uY29tL0NsYXNzM0NvZGVTaWduaW5nMjAwMS5jcmwwRAYD" +
				"VR0gBD0wOzA5BgtghkgBhvhFAQcXAzAqMCgGCCsGAQUFBwIBFhxodHRwczov" +
				"L3d3dy52ZXJpc2lnbi5jb20vcnBhMBMGA1UdJQQMMAoGCCsGAQUFBwMDMDUG" +
				"CCsGAQUFBwEBBCkwJzAlBggrBgEFBQcwAYYZaHR0cHM6Ly9vY3NwLnZlcmlz" +
				"aWduLmNvbTAfBgNVHSMEGDAWgBQ1K/Rkc5CcA20DDWdga90LEDy7YTARBglg" +
				"hkgBhvhCAQEEBAMCBBAwFgYKKwYBBAGCNwIBGwQIMAYBAQABAf8wDQYJKoZI" +
				"hvcNAQEFBQADgYEAgWjWGI4RCeT9okXsOOJGsPvWss5h8p+8w+I0A2qfV2b8" +
				"ATOKVQySKN1iDwztXH1oIjfPIUeGBE+qKGKzXB73TCoTRO5jeNlbmlZYCeJa" +
				"wldhqY9f3kSFcMdDt3MiynatynIYq5GXQHzs26Tk1YLBxzNjOjM2+rQHq4JK" +
				"MP1nbCE=";

    	CKCert.SignCerts[1] =
				"MIIDOzCCAqSgAwIBAgIQMzZlNWZhNzNlNGQ3N2U3OTANBgkqhkiG9w0BAQQF" +
				"ADCBuzEdMBsGA1UEChMUaVRydXNjaGluYSBDby4sIEx0ZC4xHjAcBgNVBAsT" +
				"FUNoaW5lc2UgVHJ1c3QgTmV0d29yazFAMD4GA1UECxM3VGVybXMgb2YgdXNl" +
				"IGF0IGh0dHBzOi8vd3d3Lml0cnVzLmNvbS5jbi9jdG5ycGEgKGMpMjAwMTE4" +
				"MDYGA1UEAxMvaVRydXNjaGluYSBDTiBDb21tZXJjaWFsIFNvZnR3YXJlIFB1" +
				"Ymxpc2hlcnMgQ0EwHhcNMDExMDAxMDAwMDAwWhcNMDQwOTMwMjM1OTU5WjCB" +
				"1zEdMBsGA1UEChMUaVRydXNjaGluYSBDby4sIEx0ZC4xHjAcBgNVBAsTFUNo" +
				"aW5lc2UgVHJ1c3QgTmV0d29yazFAMD4GA1UECxM3VGVybXMgb2YgdXNlIGF0" +
				"IGh0dHBzOi8vd3d3Lml0cnVzLmNvbS5jbi9jdG5ycGEgKGMpMjAwMTE1MDMG" +
				"A1UECxMsaVRydXNjaGluYSBDTiBDb21tZXJjaWFsIFNvZnR3YXJlIFB1Ymxp" +
				"c2hlcnMxHTAbBgNVBAMTFGlUcnVzY2hpbmEgQ28uLCBMdGQuMIGfMA0GCSqG" +
				"SIb3DQEBAQUAA4GNADCBiQKBgQC0zFi6d1BN9akkxqoZWBpWcGs4pmMSNeRX" +
				"U24Vsu9jKrSj9R3G5MbaFT3QcJqydP+JomRY+pPaCSZGPnIcQZko3/wno9Ju" +
				"uVSEfhuzw8D4GJXlVgPKLgkoXjV1KbcFbLRfxaZP6R6st0xH5dvxRxHqTFYx" +
				"uvOXibA1KVKayIqZCwIDAQABoyIwIDAJBgNVHRMEAjAAMBMGA1UdJQQMMAoG" +
				"CCsGAQUFBwMDMA0GCSqGSIb3DQEBBAUAA4GBAFHQUWSL+mfncGQO33Fd9SR+" +
				"Vww8WW+1S82LlDgOxBqoFuRhYGLPt8Gq7mDCNMHVuMkvrJp2pDfoajClqQ1y" +
				"meLGiXlWbc7LhzfIqzPI6VwErLSjpEhXYg3V6i6fQ0gsrybtaDs/Vz+kehTE" +
				"SER6ioFFZTlNTN/S8Ys38TyMhPYg";
    	// Last of the three slots; CheckCert loops to SignCerts.length, so no separate count needs
    	// to be kept in step with this array.
    	CKCert.SignCerts[2] =
				"MIIDAjCCAmsCEB9CKF88iA+OPImzhLOrHxwwDQYJKoZIhvcNAQEFBQAwgcEx" +
				"CzAJBgNVBAYTAlVTMRcwFQYDVQQKEw5WZXJpU2lnbiwgSW5jLjE8MDoGA1UE" +
				"CxMzQ2xhc3MgMiBQdWJsaWMgUHJpbWFyeSBDZXJ0aWZpY2F0aW9uIEF1dGhv" +
				"cml0eSAtIEcyMTowOAYDVQQLEzEoYykgMTk5OCBWZXJpU2lnbiwgSW5jLiAt" +
				"IEZvciBhdXRob3JpemVkIHVzZSBvbmx5MR8wHQYDVQQLExZWZXJpU2lnbiBU" +
				"cnVzdCBOZXR3b3JrMB4XDTk4MDUxODAwMDAwMFoXDTE4MDUxODIzNTk1OVow" +
				"gcExCzAJBgNVBAYTAlVTMRcwFQYDVQQKEw5WZXJpU2lnbiwgSW5jLjE8MDoG" +
				"A1UECxMzQ2xhc3MgMiBQdWJsaWMgUHJpbWFyeSBDZXJ0aWZpY2F0aW9uIEF1" +
				"dGhvcml0eSAtIEcyMTowOAYDVQQLEzEoYykgMTk5OCBWZXJpU2lnbiwgSW5j" +
				"LiAtIEZvciBhdXRob3JpemVkIHVzZSBvbmx5MR8wHQYDVQQLExZWZXJpU2ln" +
				"biBUcnVzdCBOZXR3b3JrMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCn" +
				"iAEhdCznGgPwmOGXPA8hCPGc25fpmvzCBAYTvl9SyMweLBJWLLgBaSzMmR+t" +
				"sJaueQTyEznBe5i6CCzowoQTLKpp6Qn0x6kCpELCI09K2PAOovsxbMnmb5kn" +
				"B/Xm9Ex4nm3rRob6uYbJVPKyxK/URhxayRUw/w1s9S0Obc5/dwIDAQABMA0G" +
				"CSqGSIb3DQEBBQUAA4GBABFFqKR/8eNzIMq97t/1hyORPY2sR0Ua3m3bVCHO" +
				"DoMO+NzlQ9XrLmGRI+JyADRV98TPETPdweQiI1xQUxn4ZOf3CQ9FUaBXK9+8" +
				"Imb+MXB7JToPxYp+w7tyAczwvU1SgaQbWFhT1VM69Q5q2umvxOFY80JvVGJH" +
				"rDGU0Q3O7x0x";
    	// Both markers are single characters; GetLicenseCerts relies on them to separate the
    	// signature, the signed text and the individual certificates.
    	CKCert.SplitSignFlag  ="&"; //签名分割标志
    	CKCert.SplitCertFlag = "#"; //证书间分割标识
    }
    //读取许可文件内容，文件不存在或出错时返回null
    public static String GetLicense(String path)
    {
		
		// For a path of /opt/app the file read is /opt/app/cvmconfig.
		String configfile = path+"/"+CKCert.Licensefile;
		try
		{
			// The inner try covers only the file check; a failure there writes its own message to
			// the log and returns null before any read is attempted.
			try
			{
				File file = new File(configfile);
				// isFile is false both for a missing path and for a directory, so either case
				// returns null without writing to the log.
				if (!file.isFile())
					return null;
			}
			catch (Exception e)
			{
				// The log file sits in the same directory that was passed in, at path plus
				// /log.txt.
				log.logwrite(path+"/log.txt","error Getlicense error ");
				return null ;
			}	
			// new String(byte[]) decodes with the platform default charset, so non-ASCII content
			// in the file is read according to the machine's default encoding.
			String tmp = new String(CKCert.getBytesFromFile(configfile));
			return tmp ;
		}		
		catch (Exception e)
		{
			// Read errors from getBytesFromFile land here, including a file that turned out
			// shorter than its reported length; the method then falls through to return null.
			log.logwrite(path+"/log.txt","Getlicense Exception ");
		}
		return null;
    }
	/**
	 * Returns the certificates listed in a license only when the signature over the certificate
	 * text verifies and the signer's certificate is accepted by CheckCert against SignCerts. Every
	 * failure returns null and prints a short tag to standard output, so callers must test for
	 * null before using the result.
	 */
	public static Collection GetLicenseCerts(String license)
	{
		Collection certs = null;
		String[] bufs = (String[])null;
		String[] Certbufs = (String[])null;
		Collection tcerts = null;
		Collection acerts = null;

        // bufs[0] is taken as the signature and bufs[1] as the signed text; any parts after index
        // 1 are ignored.
        bufs = StringSplit.Split(license,SplitSignFlag);     //读取签名串
        if(bufs == null)
            return null;
        // Fewer than two parts means there is no signed text to check, so the license is rejected.
        if(bufs.length<2)
            return null;
        try
        {
            // The signed text is passed as bytes from String.getBytes(), which encodes with the
            // platform default charset, so these bytes must match what was signed.
            if(!CMS.verifySignature(bufs[0],bufs[1].getBytes()))//验证签名
            {
				System.out.println("GetLicenseCerts00 验证签名错");
				return null ;               //签名无效
            }
            // The signer's certificate comes out of bufs[0]; it is wrapped in a one-element Vector
            // because CheckCert takes a Collection.
            X509Certificate Certtmp = CMS.getSignerCertificate(bufs[0]);
			tcerts = new Vector();
		    ((Vector)tcerts).add(Certtmp);
			// A result of 0 means the signer's public key neither equals nor verifies against any
			// SignCerts entry, so a license with a valid signature from any other signer is still
			// rejected.
			if (CheckCert(tcerts,SignCerts)==0)
			{
				System.out.println("GetLicenseCerts00");
				return null ;
			}
            // Only after both the signature and the signer checks pass is the signed text split at
            // # into separate certificate strings.
            Certbufs = StringSplit.Split(bufs[1],SplitCertFlag); //读取证书串
            if(Certbufs == null)
			{
				System.out.println("GetLicenseCerts01");
				return null;
			}
			
			// The pieces are parsed in order; one unparsable piece throws into the catch below, so
			// the whole license yields null rather than a partial list.
			acerts  = new Vector();           //将证书转为证书集合
			for (int i=0;i<Certbufs.length;i++)
			{
			   ((Vector)acerts).add(CPM.parseCertificate(Certbufs[i]));
			}
			// These certificates are not compared with certbufs here; the one-argument CheckCert
			// does that comparison when it is given this collection.
			return (acerts);
        }
        catch(Exception e)
        {
			// Any exception from signature checking, signer extraction or parsing ends here; a
			// null message prints as the word null after the tag.
			System.out.println("GetLicenseCerts02"+e.getMessage());
			return null;
        }

    }

    //检查证书，集合中每个证书都与某一根证书公钥相同或可由其验证时返回1
    //有证书不是这些根证书所发或出错则返回0
	public static int CheckCert(Collection cvmcerts)
	{
		// Delegates with the sixteen entries of certbufs as the accepted set.
		return (CheckCert(cvmcerts,certbufs));
	}
	/**
	 * Returns 1 when every certificate in cvmcerts is matched by some entry of certbuf, 0
	 * otherwise. For each certificate it walks certbuf in order and stops at the first entry whose
	 * public key equals the certificate's key or verifies its signature. An empty collection
	 * leaves both counters at 0 and returns 1.
	 */
	public static int CheckCert(Collection cvmcerts , String[] certbuf)
	{
		Iterator iter = cvmcerts.iterator() ;
		
		// Counts certificates matched so far; it rises at most once per certificate, because each
		// match breaks out of the inner loop.
		int flag = 0;
		// Counts certificates examined; it is raised before the checks so that the error message
		// below can report which certificate failed.
		int xflag = 0;
		int i=0;
		// This local shadows the static certnums, so the loop bound is the length of the array
		// passed in: 3 for SignCerts and 16 for certbufs.
		int certnums = certbuf.length ;
		while(iter.hasNext())
		{
			xflag ++;
			try
			{
				// An element that is not an X509Certificate raises ClassCastException here, which
				// the outer catch turns into a result of 0.
				X509Certificate cert1 = (X509Certificate)iter.next();
				CertificateFactory cf = CertificateFactory.getInstance("X.509");			
				for (i=0;i<certnums;i++)
				{
					// Each entry is parsed again for every certificate, so checking n certificates
					// can parse up to n times certbuf.length entries.
					X509Certificate cert = CPM.parseCertificate(certbuf[i]);
					
					// Equal public keys count as a match without any signature check.
					if (cert1.getPublicKey().equals(cert.getPublicKey()))
					{
						flag++;
						break ;
					}
					else
					{				
						try
						{
							// verify throws when the signature was not made with this entry's key;
							// the exception is treated as no match and the next entry is tried.
							cert1.verify(cert.getPublicKey()); //用每一个根证书公钥去验证
							flag++;
							break ;
						}
						catch(Exception e)
						{
							continue ;
						}
					}
				}
				// After the inner loop, xflag exceeds flag only if this certificate matched no
				// entry, and the method stops at once. Example: with two certificates, the first
				// verifies under entry 3, giving flag 1 and xflag 1; the second matches nothing,
				// so flag stays 1, xflag becomes 2, and 0 is returned.
				if (xflag != flag)
					return 0;			
			}
			catch(Exception e)
			{
				// Entry parse failures land here, since only verify has its own try; one
				// unparsable entry therefore fails the whole check. The message gives xflag, the
				// 1-based position of the certificate being checked.
				System.out.println("验证第"+xflag+"出错");
				e.printStackTrace();
				return 0;
			}
		}
			
		// Every miss returns early, so when the loop ends normally the counters are equal and 1 is
		// returned, including for an empty collection.
		if (xflag == flag)
			return 1;
		else
			return 0;				
	}
}
