package com.syvolin.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher of the rules the server hands a user: the rules text is enciphered with that user's
 * web token. Wire form: Base64 of a 12-byte IV followed by AES-GCM output, with the key the first
 * 16 bytes of SHA-256(web token). Plain Java only, so the server side can use it too.
 */
public class SecurityUtil {

    private static final int IV_LENGTH = 12;

    public static String encrypt(String plain, String webToken) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, webToken, iv);
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] all = Arrays.copyOf(iv, IV_LENGTH + body.length);
            System.arraycopy(body, 0, all, IV_LENGTH, body.length);
            return Base64.getEncoder().encodeToString(all);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null when the rules were not enciphered with this token or are not in the wire form.
     */
    public static String decrypt(String rules, String webToken) {
        try {
            byte[] all = Base64.getDecoder().decode(rules);
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, webToken, Arrays.copyOf(all, IV_LENGTH));
            byte[] plain = cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, String webToken, byte[] iv) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(webToken.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(hash, 0, 16, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
