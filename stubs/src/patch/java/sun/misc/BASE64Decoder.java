/*
 * Stand-in for sun.misc.BASE64Decoder, a Java 8 class gone since Java 9, for ZJYD.
 * Hands on to java.util.Base64 (MIME). Patched into the module jdk.unsupported (see README).
 */
package sun.misc;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {
    public byte[] decodeBuffer(String s) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
    }
}
