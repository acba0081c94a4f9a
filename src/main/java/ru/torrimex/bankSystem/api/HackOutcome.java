/*
 * The four results a hack callback can receive.
 */
package ru.torrimex.bankSystem.api;

public enum HackOutcome {
    SUCCESS,
    FAILED,
    CANCELLED,
    UNAVAILABLE
}
