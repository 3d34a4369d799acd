package com.galvitia.c2c.AES;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES helper used by Function.getData/updateData to keep stored values encrypted.
 *
 * Cipher: AES/CBC/PKCS5Padding. The AES key is the SHA-256 digest of the UTF-8 key string, so any
 * non-empty key string gives a 256-bit key. Each encryption draws a random 16-byte IV, and the
 * output is Base64 (NO_WRAP) of IV followed by the cipher text. decrypt reverses this and throws
 * when the text is not Base64, too short, or does not decrypt with the given key.
 */
public class AESCrypt_New
{
    private static final String TRANSFORMATION  = "AES/CBC/PKCS5Padding";
    private static final String CHARSET         = "UTF-8";
    private static final int IV_LENGTH          = 16;

    private static SecureRandom rnd = new SecureRandom();

    public static String encrypt(String key, String plain) throws Exception
    {
        if (key == null || plain == null) {
            throw new IllegalArgumentException("AES: key and data must not be null");
        }

        byte[] iv = new byte[IV_LENGTH];
        rnd.nextBytes(iv);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, generateKey(key), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes(CHARSET));

        byte[] output = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, output, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, output, IV_LENGTH, encrypted.length);

        return Base64.encodeToString(output, Base64.NO_WRAP);
    }

    public static String decrypt(String key, String cipherText) throws Exception
    {
        if (key == null || cipherText == null) {
            throw new IllegalArgumentException("AES: key and data must not be null");
        }

        byte[] input = Base64.decode(cipherText, Base64.NO_WRAP);

        // At least the IV and one cipher block must be present.
        if (input.length < IV_LENGTH * 2 || (input.length % IV_LENGTH) != 0) {
            throw new IllegalArgumentException("AES: invalid cipher text");
        }

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, generateKey(key), new IvParameterSpec(input, 0, IV_LENGTH));
        byte[] decrypted = cipher.doFinal(input, IV_LENGTH, input.length - IV_LENGTH);

        return new String(decrypted, CHARSET);
    }

    // SHA-256 of the key string gives the 32-byte AES key
    private static SecretKeySpec generateKey(String key) throws Exception
    {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] keyBytes = digest.digest(key.getBytes(CHARSET));
        return new SecretKeySpec(keyBytes, "AES");
    }
}
