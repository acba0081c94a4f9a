// Stand-in for the Bukkit server API: a barrel's block state.
package org.bukkit.block;

public interface Barrel extends Container {
}
