/*
 * Plays the sound configured for a named action at the player's location, reading sound, volume
 * and pitch under sounds.actions.<action>.
 */
package ru.torrimex.bankSystem.service;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class SoundService {
    private final JavaPlugin plugin;

    public SoundService(JavaPlugin plugin) { this.plugin = plugin; }

    public void play(Player player, String action) {
        String base = "sounds.actions." + action + ".";
        String sound = plugin.getConfig().getString(base + "sound", "-");
        // An unset, blank or "-" sound makes the action silent.
        if (sound == null || sound.isBlank() || sound.equals("-")) return;
        // Volume defaults to 0.25 and pitch to 1.0.
        float volume = (float) plugin.getConfig().getDouble(base + "volume", 0.25D);
        float pitch = (float) plugin.getConfig().getDouble(base + "pitch", 1.0D);
        player.playSound(player.getLocation(), sound, volume, pitch);
    }
}
