/*
 * Forwards wanted-level and fine operations to a CriminalPursuitProvider registered in Bukkit's
 * services manager. The provider is looked up again on each call, so the methods follow later
 * registration or removal. When no provider is present, queries return empty lists, false or an
 * empty Optional, and cancel does nothing. addWanted instead returns WantedResult.unavailable and
 * logs a warning, once per instance.
 */
package ru.torrimex.bankSystem.service;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

import ru.torrimex.bankSystem.api.CriminalPursuitProvider;
import ru.torrimex.bankSystem.api.FineRecord;
import ru.torrimex.bankSystem.api.FineReservation;
import ru.torrimex.bankSystem.api.WantedRequest;
import ru.torrimex.bankSystem.api.WantedResult;

public final class PursuitIntegrationService {
    /**
     * The warned flag limits the warning to one log line; only addWanted triggers it.
     */
    private final JavaPlugin plugin; private boolean warned;
    public PursuitIntegrationService(JavaPlugin plugin) { this.plugin = plugin; }
    public boolean available() { return provider().isPresent(); }
    public WantedResult addWanted(Player player, int stars, String reason, String source, String sourceId) {
        Optional<CriminalPursuitProvider> provider = provider();
        if (provider.isEmpty()) { warn(); return WantedResult.unavailable(); }
        return provider.get().addWanted(new WantedRequest(player, stars, reason, source, sourceId));
    }
    public List<FineRecord> fines(UUID playerId) { return provider().map(provider -> provider.unpaidFines(playerId)).orElseGet(List::of); }
    /**
     * The reserve, complete and cancel calls share the token of a fine reservation.
     */
    public Optional<FineReservation> reserve(UUID playerId, String fineId) { return provider().flatMap(provider -> provider.reserveFine(playerId, fineId)); }
    public boolean complete(UUID token, UUID accountId) { return provider().map(provider -> provider.completeFine(token, accountId)).orElse(false); }
    public void cancel(UUID token) { provider().ifPresent(provider -> provider.cancelFine(token)); }
    public List<UUID> onlinePolice() { return provider().map(CriminalPursuitProvider::onlinePolice).orElseGet(List::of); }
    private Optional<CriminalPursuitProvider> provider() {
        RegisteredServiceProvider<CriminalPursuitProvider> registration = Bukkit.getServicesManager().getRegistration(CriminalPursuitProvider.class);
        // Covers both a missing registration and a registration whose provider is null.
        return registration == null ? Optional.empty() : Optional.ofNullable(registration.getProvider());
    }
    private void warn() {
        if (warned) return; warned = true;
        plugin.getLogger().warning("CriminalPursuitProvider is unavailable; wanted and fine integration is disabled.");
    }
}
