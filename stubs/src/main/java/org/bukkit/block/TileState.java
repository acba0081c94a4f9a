// Stand-in for the Bukkit server API: a block state that keeps persistent data.
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataHolder;

public interface TileState extends BlockState, PersistentDataHolder {
}
