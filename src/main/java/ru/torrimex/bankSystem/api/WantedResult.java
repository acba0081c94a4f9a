/*
 * Result of addWanted, with star counts and an optional fine id.
 */
package ru.torrimex.bankSystem.api;

public record WantedResult(Status status, int addedStars, int totalStars, String fineId) {
    public enum Status {
        ADDED,
        CAPPED,
        MAXIMUM,
        MASKED,
        INVALID,
        UNAVAILABLE
    }

    /**
     * Reports zero stars and a null fine id.
     */
    public static WantedResult unavailable() {
        return new WantedResult(Status.UNAVAILABLE, 0, 0, null);
    }
}
