/*
 * Immutable fine data: an identifier, an amount, and reason and source strings.
 */
package ru.torrimex.bankSystem.api;

public record FineRecord(String id, long amount, String reason, String source) {
}
