// Stand-in host: an item display.
package standin.world;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;

final class StandInItemDisplay extends StandInDisplay implements ItemDisplay {
    private ItemStack item;
    /**
     * Starts null here; a Bukkit item display starts with NONE.
     */
    private ItemDisplayTransform transform;

    StandInItemDisplay(StandInWorld world, Location location) {
        super(world, EntityType.ITEM_DISPLAY, location);
    }

    @Override
    public void setItemStack(ItemStack item) { this.item = item == null ? null : item.clone(); }

    @Override
    public void setItemDisplayTransform(ItemDisplayTransform transform) { this.transform = transform; }
}
