// Stand-in for CraftBukkit's item stack bridge: copies between Bukkit and Minecraft item stacks.
package org.bukkit.craftbukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class CraftItemStack {
    private CraftItemStack() {
    }

    public static ItemStack asBukkitCopy(net.minecraft.world.item.ItemStack original) {
        if (original.isEmpty()) return new ItemStack(Material.AIR);
        ItemStack stack = new ItemStack(original.getItem(), original.getCount());
        stack.setItemMeta(original.getComponents());
        return stack;
    }

    public static net.minecraft.world.item.ItemStack asNMSCopy(ItemStack original) {
        if (original == null || original.getType().isAir() || original.getAmount() <= 0) {
            return net.minecraft.world.item.ItemStack.EMPTY;
        }
        return new net.minecraft.world.item.ItemStack(original.getType(), original.getAmount(),
                original.hasItemMeta() ? original.getItemMeta() : null);
    }
}
