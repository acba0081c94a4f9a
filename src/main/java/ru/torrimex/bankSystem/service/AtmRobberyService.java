/*
 * Runs ATM robbery attempts. start checks the ATM's cooldown, a set of ATMs already being robbed
 * and whether the ATM holds currency, then sets the cooldown and opens a hack minigame whose
 * callback is finish. finish takes the ATM out of that set first. On success it moves stolen items
 * through AtmTransactionService; on failure it sounds an alarm for nearby players and adds a
 * wanted star; on cancellation it does nothing more. activeAtms allows one attempt per ATM at a
 * time.
 */
package ru.torrimex.bankSystem.service;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

import ru.torrimex.bankSystem.api.HackChallenge;
import ru.torrimex.bankSystem.api.HackOutcome;
import ru.torrimex.bankSystem.model.AtmDefinition;

public final class AtmRobberyService {

    private final JavaPlugin plugin;
    private final AtmService atms;
    private final AtmTransactionService transactions;
    private final WantedService wanted;
    private final MessageService messages;
    private final SoundService sounds;
    private final AuditService audit;
    private final HackMinigameService hacks;
    private final Set<UUID> activeAtms = new HashSet<>();

    public AtmRobberyService(
            JavaPlugin plugin,
            AtmService atms,
            AtmTransactionService transactions,
            WantedService wanted,
            MessageService messages,
            SoundService sounds,
            AuditService audit,
            HackMinigameService hacks
    ) {
        this.plugin = plugin;
        this.atms = atms;
        this.transactions = transactions;
        this.wanted = wanted;
        this.messages = messages;
        this.sounds = sounds;
        this.audit = audit;
        this.hacks = hacks;
    }

    public void start(Player player, AtmDefinition atm) {
        long now = System.currentTimeMillis();

        if (atm.robberyCooldownUntil() > now) {
            // Rounds up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2, and 1 ms
            // left still shows 1.
            long seconds = (atm.robberyCooldownUntil() - now + 999L) / 1000L;
            messages.send(player, "errors.robbery-cooldown", Map.of("seconds", Long.toString(seconds)));
            return;
        }

        // add returns false when the id is already present, which rejects a second attempt on the
        // same ATM. Every early exit after this point must remove the id again.
        if (!activeAtms.add(atm.id())) {
            messages.send(player, "errors.robbery-active");
            return;
        }

        if (!transactions.hasCurrency(atm)) {
            activeAtms.remove(atm.id());
            messages.send(player, "errors.atm-empty");
            return;
        }

        int rows = plugin.getConfig().getInt("robbery.atm.minigame.rows", 3);
        int panels = plugin.getConfig().getInt("robbery.atm.minigame.panels", 18);
        long timeout = plugin.getConfig().getLong("robbery.atm.minigame.timeout-seconds", 7L);
        // Config gives the cooldown in seconds, so 600 becomes 600000 ms. It is set before the
        // minigame opens, so a cancelled attempt still triggers it.
        long cooldown = plugin.getConfig().getLong("robbery.atm.cooldown-seconds", 600L) * 1_000L;
        atms.updateCooldown(atm, now + cooldown);

        boolean opened = hacks.start(
                player,
                new HackChallenge(rows, panels, timeout, messages.text("gui.atm-hack-title")),
                result -> finish(player, atm.id(), result)
        );

        if (!opened) {
            activeAtms.remove(atm.id());
            // Writes back the cooldown carried by the atm passed in, undoing the update above when
            // no minigame opened.
            atms.updateCooldown(atm, atm.robberyCooldownUntil());
            messages.send(player, "errors.robbery-active");
            return;
        }

        audit.log("atm-robbery-start player=" + player.getName() + " atm=" + atm.id());
    }

    public void shutdown() {
        activeAtms.clear();
    }

    /**
     * Looks the ATM up again by id because it may have been removed while the minigame ran; a
     * missing ATM counts as empty. Any outcome other than CANCELLED or SUCCESS takes the failure
     * path.
     */
    private void finish(Player player, UUID atmId, HackOutcome outcome) {
        activeAtms.remove(atmId);
        if (outcome == HackOutcome.CANCELLED) {
            return;
        }

        if (outcome == HackOutcome.SUCCESS) {
            AtmDefinition atm = atms.repository().find(atmId).orElse(null);
            List<ItemStack> stolen = atm == null ? List.of() : transactions.rob(atm, player);
            if (stolen.isEmpty()) {
                messages.send(player, "errors.atm-empty");
            } else {
                messages.send(player, "success.atm-robbery");
                sounds.play(player, "robbery-success");
            }
            audit.log("atm-robbery-success player=" + player.getName() + " atm=" + atmId);
            return;
        }

        alarm(player);
        wanted.addStar(player, "atm_failed", atmId.toString());
        messages.send(player, "errors.atm-robbery-failed");
        audit.log("atm-robbery-failed player=" + player.getName() + " atm=" + atmId);
    }

    private void alarm(Player source) {
        String soundName = plugin.getConfig().getString("robbery.atm.alarm.sound", "block.bell.use");
        // A blank name or "-" turns the alarm off.
        if (soundName == null || soundName.isBlank() || soundName.equals("-")) {
            return;
        }

        double radius = plugin.getConfig().getDouble("robbery.atm.alarm.radius", 32.0D);
        float volume = (float) plugin.getConfig().getDouble("robbery.atm.alarm.volume", 1.0D);
        float pitch = (float) plugin.getConfig().getDouble("robbery.atm.alarm.pitch", 0.7D);

        for (Player nearby : source.getWorld().getPlayers()) {
            // Only players in the same world are checked. Squared distances are compared, so the
            // default radius of 32 means up to 1024.
            if (nearby.getLocation().distanceSquared(source.getLocation()) <= radius * radius) {
                nearby.playSound(source.getLocation(), soundName, volume, pitch);
            }
        }
    }
}
