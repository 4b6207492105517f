/*
 * Salted password hashing: a random Base64 salt per account, SHA-256 over the salt bytes followed
 * by the password's UTF-8 bytes, and a comparison whose loop does not stop at the first mismatch.
 */
package com.example.logpass;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

public final class PasswordUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordUtil() {
    }

    public static String generateSalt() {
        // 16 bytes encode to a 24-character Base64 string.
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static String hash(String password, String salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(Base64.getDecoder().decode(salt));
            byte[] hash = digest.digest(password.getBytes(StandardCharsets.UTF_8));
            // The 32-byte digest encodes to 44 Base64 characters, so hashes from this method
            // always have equal length.
            return Base64.getEncoder().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Unable to hash password", e);
        }
    }

    public static boolean verify(String password, String salt, String expectedHash) {
        return constantTimeEquals(hash(password, salt), expectedHash);
    }

    private static boolean constantTimeEquals(String a, String b) {
        if (a.length() != b.length()) {
            return false;
        }
        int diff = 0;
        // OR-ing every XOR into diff visits every character, so the time taken does not depend on
        // where the strings first differ.
        for (int i = 0; i < a.length(); i++) {
            diff |= a.charAt(i) ^ b.charAt(i);
        }
        return diff == 0;
    }
}
