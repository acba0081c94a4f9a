/*
 * Declares wanted-star, fine and police lookups; a fine is first reserved, yielding a
 * token-bearing reservation, and then completed or cancelled.
 */
package ru.torrimex.bankSystem.api;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface CriminalPursuitProvider {
    WantedResult addWanted(WantedRequest request);

    List<FineRecord> unpaidFines(UUID accountId);

    Optional<FineReservation> reserveFine(UUID accountId, String fineId);

    boolean completeFine(UUID fineId, UUID policeId);

    void cancelFine(UUID fineId);

    List<UUID> onlinePolice();
}
