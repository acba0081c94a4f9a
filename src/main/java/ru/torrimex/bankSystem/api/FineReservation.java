/*
 * Pairs a fine with the UUID token returned when reserving it.
 */
package ru.torrimex.bankSystem.api;

import java.util.UUID;

public record FineReservation(UUID token, FineRecord fine) {
}
