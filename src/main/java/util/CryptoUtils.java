/*
 * Turns short strings into a SHA-256 hex digest or into AES-CBC ciphertext. Both paths go through
 * the private sha256 helper, which also derives the 32-byte AES key from the key string. Neither
 * method keeps state, and each wraps checked crypto errors as IllegalStateException.
 */
package util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashing and encryption of short texts.
 */
public final class CryptoUtils {

    private CryptoUtils() {
    }

    /**
     * Hashes the UTF-8 bytes of the text; the 32-byte result also serves as the AES-256 key in
     * encrypt.
     */
    private static byte[] sha256(String text) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    /** SHA-256 of the text as lowercase hex. */
    public static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : sha256(text)) {
                // %02x keeps leading zeros, so byte 0x0a gives "0a" and -1 gives "ff"; the result
                // is always 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * AES-CBC of the text under the SHA-256 of key, the random IV in front, as Base64 (URL-safe
     * and unpadded when urlSafe).
     */
    public static String encrypt(String text, String key, boolean urlSafe) {
        try {
            byte[] iv = new byte[16];
            // A fresh random 16-byte IV on each call makes the same text encrypt differently every
            // time.
            new java.security.SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sha256(key), "AES"), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // The output is the IV followed by the ciphertext. A 5-byte text pads to 16 bytes,
            // giving 32 bytes in all: 44 Base64 characters, or 43 unpadded.
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            int flags = Base64.NO_WRAP | (urlSafe ? Base64.URL_SAFE | Base64.NO_PADDING : 0);
            return Base64.encodeToString(out, flags);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
