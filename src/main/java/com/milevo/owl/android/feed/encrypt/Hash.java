/*
 * MD5 hashing of strings and lowercase hex encoding of byte arrays; CommonUtil uses the hex
 * encoding too.
 */
package com.milevo.owl.android.feed.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hash {

    /**
     * Lowercase hex MD5 of the string's UTF-8 bytes.
     */
    public static String computeHashMD5(String value) throws NoSuchAlgorithmException {
        return toHex(MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8)));
    }

    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The 0xff mask turns a negative byte such as -1 into 255, printed as "ff", and %02x
            // pads 10 to "0a".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
