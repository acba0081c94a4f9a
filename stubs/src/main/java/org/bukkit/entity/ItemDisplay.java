// Stand-in for the Bukkit server API: a display of an item.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface ItemDisplay extends Display {
    void setItemStack(ItemStack item);

    void setItemDisplayTransform(ItemDisplayTransform transform);

    enum ItemDisplayTransform { FIXED }
}
