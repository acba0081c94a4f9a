/*
 * Outcome of an operation as a success flag, message key and placeholders; the factories set the
 * flag, and Map.copyOf fixes the map and rejects a null map, keys or values.
 */
package ru.torrimex.bankSystem.model;

import java.util.Map;

public record OperationResult(boolean success, String messageKey, Map<String, String> placeholders) {
    public OperationResult {
        placeholders = Map.copyOf(placeholders);
    }

    public static OperationResult ok(String messageKey) {
        return new OperationResult(true, messageKey, Map.of());
    }

    public static OperationResult ok(String messageKey, Map<String, String> placeholders) {
        return new OperationResult(true, messageKey, placeholders);
    }

    public static OperationResult fail(String messageKey) {
        return new OperationResult(false, messageKey, Map.of());
    }

    public static OperationResult fail(String messageKey, Map<String, String> placeholders) {
        return new OperationResult(false, messageKey, placeholders);
    }
}
