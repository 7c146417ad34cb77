/*
 * Provides the three parts of symmetric encryption: a random 256-bit AES key, a random 16-byte IV,
 * and AES/CBC/PKCS5 encryption of the data, returned as Base64 without line breaks. The caller
 * creates the key and IV first and passes both to encryptWithBase64.
 */
package com.milevo.owl.android.feed.encrypt;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 in CBC mode with PKCS5 padding; each message gets a fresh key and IV.
 */
public class AESCipher {

    public static byte[] generateAESKey() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        return generator.generateKey().getEncoded();
    }

    public static byte[] getIV() {
        // 16 bytes is the AES block size, which CBC requires for its IV.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        return iv;
    }

    public static String encryptWithBase64(byte[] data, byte[] aesKey, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
        return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
    }
}
