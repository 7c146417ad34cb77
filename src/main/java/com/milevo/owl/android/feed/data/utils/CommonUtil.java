/*
 * Static helpers for joining strings and for lowercase hex MD5 digests, either of a byte array or
 * of a file read in chunks. Hex conversion is left to Hash.toHex.
 */
package com.milevo.owl.android.feed.data.utils;

import com.milevo.owl.android.feed.encrypt.Hash;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.List;

public class CommonUtil {

    /**
     * The separator goes only between items: [a, b, c] with ", " gives "a, b, c", an empty list
     * gives "", and a null item appears as "null".
     */
    public static String ListToString(List<String> list, String separator) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                joined.append(separator);
            }
            joined.append(list.get(i));
        }
        return joined.toString();
    }

    /**
     * Lowercase hex MD5 of the bytes, or null when MD5 is not available.
     */
    public static String getMessageDigest(byte[] bytes) {
        try {
            return Hash.toHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lowercase hex MD5 of the file's content, or null when it can't be read.
     */
    public static String getMd5ByFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The file is hashed 8 KiB at a time, so it is never loaded whole. Only the bytes
            // actually read in each pass are fed to the digest.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return Hash.toHex(digest.digest());
        } catch (Exception e) {
            return null;
        }
    }
}
