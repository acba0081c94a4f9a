/*
 * Builds strings of random decimal digits of a fixed length and retries until a caller-supplied
 * existence check reports the value unused, giving up after a bounded number of tries.
 */
package ru.torrimex.bankSystem.util;

import java.security.SecureRandom;
import java.util.function.Predicate;

public final class CardNumberGenerator {
    private final SecureRandom random = new SecureRandom();
    private final int length;

    public CardNumberGenerator(int length) {
        if (length < 4 || length > 32) {
            throw new IllegalArgumentException("Card number length must be between 4 and 32");
        }
        this.length = length;
    }

    public String nextUnique(Predicate<String> exists) {
        // Each attempt draws a new number, so the chance of failing depends on how full the space
        // of values is.
        for (int attempt = 0; attempt < 1000; attempt++) {
            String value = next();
            if (!exists.test(value)) {
                return value;
            }
        }
        throw new IllegalStateException("Unable to generate a unique card number");
    }

    /**
     * Digits come independently from 0-9, so leading zeros occur; a length of 4 allows only 10,000
     * values.
     */
    private String next() {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(random.nextInt(10));
        }
        return builder.toString();
    }
}
