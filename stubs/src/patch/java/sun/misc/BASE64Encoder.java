/*
 * Stand-in for sun.misc.BASE64Encoder, a Java 8 class gone since Java 9, for ZJYD.
 * Hands on to java.util.Base64 (MIME). Patched into the module jdk.unsupported (see README).
 */
package sun.misc;

import java.util.Base64;

public class BASE64Encoder {
    public String encodeBuffer(byte[] b) {
        return Base64.getMimeEncoder().encodeToString(b);
    }
}
