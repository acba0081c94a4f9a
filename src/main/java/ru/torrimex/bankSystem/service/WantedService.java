/*
 * Adds one wanted star to a player through PursuitIntegrationService, choosing the reason text
 * from the source. Every outcome is written to the audit log, and the result counts as success
 * when the star was added or the level was already capped.
 */
package ru.torrimex.bankSystem.service;

import org.bukkit.entity.Player;

import ru.torrimex.bankSystem.api.WantedResult;

public final class WantedService {

    private final PursuitIntegrationService integration;
    private final AuditService audit;

    public WantedService(PursuitIntegrationService integration, AuditService audit) {
        this.integration = integration;
        this.audit = audit;
    }

    public boolean addStar(Player player, String source, String machineId) {
        // Only the source atm_failed gets the ATM reason, and any other source gets the cash-desk
        // robbery reason.
        String reason = source.equals("atm_failed") ? "Провал взлома банкомата" : "Ограбление кассы";
        WantedResult result = integration.addWanted(player, 1, reason, source, machineId);
        audit.log("wanted-api player=" + player.getName() + " source=" + source + " machine=" + machineId
                + " result=" + result.status() + " added=" + result.addedStars());
        return result.status() == WantedResult.Status.ADDED || result.status() == WantedResult.Status.CAPPED;
    }
}
