// Stand-in host: a dropped item stack lying in the world.
package standin.world;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

final class StandInItem extends StandInEntity implements Item {
    private final ItemStack item;

    StandInItem(StandInWorld world, Location location, ItemStack item) {
        super(world, EntityType.ITEM, location);
        this.item = item;
    }

    @Override
    public ItemStack getItemStack() { return item; }
}
