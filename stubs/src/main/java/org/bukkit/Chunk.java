// Stand-in for the Bukkit server API: a 16x16 column of a world that loads and unloads.
package org.bukkit;

import org.bukkit.entity.Entity;

public interface Chunk {
    int getX();

    int getZ();

    World getWorld();

    boolean isLoaded();

    boolean load();

    boolean unload();

    Entity[] getEntities();
}
