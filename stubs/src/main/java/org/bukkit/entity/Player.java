// Stand-in for the Bukkit server API: a player.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;

import net.md_5.bungee.api.chat.BaseComponent;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    boolean isSneaking();

    void setSneaking(boolean sneak);

    void playSound(Location location, String sound, float volume, float pitch);

    void sendBlockChange(Location location, BlockData block);

    Spigot spigot();

    class Spigot {
        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
