/*
 * Part of the TTTalk backend stand-in (see TTTalkServer): the login field encoding, in this one place.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * POST /rest/auth/aes gets "loginAccnt" and "passwd" as the client's AppUtils.encode made them.
 * Assumed (as app.util.AppUtils.encode is written): Base64 (standard alphabet, no wrap) of a 16-byte
 * IV followed by the AES-256/CBC/PKCS5 cipher text of the UTF-8 text, under the key
 * SHA-256("com.lorsatix.mthink/login"). Should encode change, only this class changes.
 */
final class LoginCodec {

    private static final byte[] KEY = sha256("com.lorsatix.mthink/login");

    private LoginCodec() {
    }

    /** The plain text of an encoded field, or null when it is missing or not encoded that way. */
    static String decode(String value) {
        if (value == null) return null;
        try {
            byte[] all = Base64.getDecoder().decode(value.trim());
            if (all.length <= 16) return null;
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"),
                    new IvParameterSpec(Arrays.copyOf(all, 16)));
            return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** The same encoding as the client's, for callers that log in the way the app does (tests). */
    static String encode(String text) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, 16 + sealed.length);
        System.arraycopy(sealed, 0, out, 16, sealed.length);
        return Base64.getEncoder().encodeToString(out);
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
