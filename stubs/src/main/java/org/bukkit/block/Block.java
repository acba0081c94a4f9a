// Stand-in for the Bukkit server API: the block at one position of a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    Material getType();

    void setType(Material type);

    void setType(Material type, boolean applyPhysics);

    BlockData getBlockData();

    void setBlockData(BlockData data);

    BlockState getState();

    Location getLocation();

    World getWorld();

    boolean isEmpty();

    boolean isPassable();
}
