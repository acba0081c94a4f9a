/*
 * Checks the format of numeric card PINs, and stores and verifies them as PBKDF2-HMAC-SHA256 keys.
 * hash draws a fresh 16-byte random salt and returns "salt:key", with both parts in Base64. verify
 * splits that string, derives again with the stored salt and the same account id, and compares the
 * results in constant time. The account UUID is appended to the salt, so a hash copied to another
 * account's record does not verify.
 */
package ru.torrimex.bankSystem.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class PinHasher {
    /**
     * The count is not written into the stored string, so changing it makes every existing hash
     * fail verification.
     */
    private static final int ITERATIONS = 10_000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private PinHasher() {
    }

    public static boolean validPin(String pin, int length) {
        // Accepts ASCII digits only. With length 4, "1234" passes, while "12a4", "12345" and null
        // fail without throwing.
        return pin != null && pin.length() == length && pin.chars().allMatch(c -> c >= '0' && c <= '9');
    }

    public static String hash(UUID accountId, String pin) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        Base64.Encoder base64 = Base64.getEncoder();
        // The standard Base64 alphabet has no ':', so verify's split always finds exactly one
        // separator in a string produced here.
        return base64.encodeToString(salt) + ":" + base64.encodeToString(derive(accountId, pin, salt));
    }

    public static boolean verify(UUID accountId, String pin, String storedHash) {
        // A null PIN or hash gives false instead of an exception. A null accountId would still
        // fail later, inside derive.
        if (pin == null || storedHash == null) return false;
        String[] parts = storedHash.split(":");
        // An empty string or an extra colon is rejected here, before any decoding.
        if (parts.length != 2) return false;
        try {
            byte[] salt = Base64.getDecoder().decode(parts[0]);
            byte[] expected = Base64.getDecoder().decode(parts[1]);
            // isEqual takes time independent of where the bytes differ, and returns false when the
            // lengths differ.
            return MessageDigest.isEqual(expected, derive(accountId, pin, salt));
        } catch (IllegalArgumentException exception) {
            // Malformed Base64 in either part means no match, not an error.
            return false;
        }
    }

    private static byte[] derive(UUID accountId, String pin, byte[] salt) {
        byte[] account = accountId.toString().getBytes(StandardCharsets.UTF_8);
        // The result is the salt followed by the 36-character UUID text: 16 + 36 = 52 bytes for
        // hashes made by hash().
        byte[] bound = new byte[salt.length + account.length];
        System.arraycopy(salt, 0, bound, 0, salt.length);
        System.arraycopy(account, 0, bound, salt.length, account.length);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(pin.toCharArray(), bound, ITERATIONS, 256)).getEncoded();
        } catch (GeneralSecurityException exception) {
            // A missing algorithm is a platform problem, not a wrong PIN, so it is rethrown
            // unchecked rather than reported as a mismatch.
            throw new IllegalStateException(exception);
        }
    }
}
