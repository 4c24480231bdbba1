/*
 * Hashes text with MD5 and returns the digest as 32 lower-case hex digits.
 */
package id.co.raltatec.android.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NCryptoUtils {

    /** Lower-case hex MD5 of the UTF-8 bytes of the text. */
    public static String Md5(String aText) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(aText.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff widens the signed byte to 0..255, so byte -1 prints as ff instead of
                // the int ffffffff.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required MessageDigest algorithm on Java platforms, so this only satisfies
            // the checked exception.
            throw new IllegalStateException(e);
        }
    }
}
