/*
 * Encryption helpers whose ciphertext travels as Base64 text. encrypt runs DES over the string's
 * bytes in the default charset and Base64-encodes the result, and decrypt reverses both steps.
 * Both return null instead of throwing, so callers must check for null.
 */
package com.dravaria.link.util;

import android.util.Base64;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (ECB, PKCS5 padding) under an 8-byte key, the ciphertext kept as Base64 text.
 */
public class CryptoUtils {

    /**
     * @return the Base64 text of the ciphertext, or null on failure
     */
    public static byte[] encrypt(String data, byte[] key) {
        try {
            // PKCS5 padding rounds up to whole 8-byte blocks: 13 bytes of text give 16 bytes of
            // ciphertext, which become 24 Base64 characters.
            return Base64.encode(cipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes()), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @param data the Base64 text of the ciphertext
     * @return the plain text, or null on failure
     */
    public static String decrypt(byte[] data, byte[] key) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(data, Base64.NO_WRAP)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Base64 decoding.
     */
    public static String decode(String data) {
        // Unlike decrypt, this has no catch, so input that is not Base64 makes Base64.decode throw
        // IllegalArgumentException.
        return new String(Base64.decode(data, Base64.NO_WRAP));
    }

    private static Cipher cipher(int mode, byte[] key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // DESKeySpec uses the first 8 bytes of the key and throws InvalidKeyException for a
        // shorter key, which encrypt and decrypt turn into null.
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
        return cipher;
    }
}
