/*
 * Input for addWanted: target player, stars, reason and source identifiers.
 */
package ru.torrimex.bankSystem.api;

import org.bukkit.entity.Player;

public record WantedRequest(Player target, int stars, String reason, String source, String sourceId) {
}
