// Stand-in for the Bukkit server API: anything that lives in a world apart from blocks.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.persistence.PersistentDataHolder;

public interface Entity extends PersistentDataHolder {
    UUID getUniqueId();

    EntityType getType();

    Location getLocation();

    World getWorld();

    BlockFace getFacing();

    boolean teleport(Location location);

    void remove();

    boolean isValid();

    void setGravity(boolean gravity);

    void setInvulnerable(boolean invulnerable);

    void setPersistent(boolean persistent);

    void setSilent(boolean silent);
}
