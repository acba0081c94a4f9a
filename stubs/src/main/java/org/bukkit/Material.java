// Stand-in for the Bukkit server API: the materials the plug-in, its config and its tests name.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

import standin.world.StandInBlockData;

/**
 * Only these twenty materials exist, so matchMaterial gives null for the name of any other
 * material, unlike Bukkit.
 */
public enum Material {
    AIR(0, true),
    STONE(64, true),
    BARREL(64, true),
    CHEST(64, true),
    BARRIER(64, true),
    PLAYER_HEAD(64, true),
    BLACK_STAINED_GLASS_PANE(64, true),
    BLUE_STAINED_GLASS_PANE(64, true),
    CYAN_STAINED_GLASS_PANE(64, true),
    GRAY_STAINED_GLASS_PANE(64, true),
    LIME_STAINED_GLASS_PANE(64, true),
    ORANGE_STAINED_GLASS_PANE(64, true),
    RED_STAINED_GLASS_PANE(64, true),
    YELLOW_STAINED_GLASS_PANE(64, true),
    PAPER(64, false),
    DIAMOND(64, false),
    EMERALD(64, false),
    IRON_INGOT(64, false),
    GOLD_INGOT(64, false),
    IRON_HOE(1, false);

    private final int maxStackSize;
    private final boolean block;

    Material(int maxStackSize, boolean block) {
        this.maxStackSize = maxStackSize;
        this.block = block;
    }

    public int getMaxStackSize() { return maxStackSize; }
    public boolean isBlock() { return block; }
    public boolean isAir() { return this == AIR; }
    public boolean isItem() { return this != AIR; }

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    public BlockData createBlockData() {
        return StandInBlockData.of(this);
    }

    public static Material matchMaterial(String name) {
        String filtered = name.trim().toLowerCase(Locale.ROOT);
        if (filtered.startsWith("minecraft:")) filtered = filtered.substring(10);
        try {
            return valueOf(filtered.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_"));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
