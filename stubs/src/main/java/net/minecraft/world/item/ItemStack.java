// Stand-in for Minecraft's item stack as item handlers hold it: an item, a count and its components (kept as Bukkit meta).
package net.minecraft.world.item;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Immutable here, with no setCount, grow or shrink as in Minecraft's stack, so each change yields
 * a new stack.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Material.AIR, 0, null);
    private final Material item;
    private final int count;
    private final ItemMeta components;

    public ItemStack(Material item, int count, ItemMeta components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    public Material getItem() { return item; }

    public int getCount() { return count; }

    public ItemMeta getComponents() { return components; }

    public boolean isEmpty() { return item.isAir() || count <= 0; }

    public int getMaxStackSize() { return item.getMaxStackSize(); }

    public ItemStack copyWithCount(int count) {
        return count <= 0 ? EMPTY : new ItemStack(item, count, components);
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        return first.item == second.item && Objects.equals(first.components, second.components);
    }
}
