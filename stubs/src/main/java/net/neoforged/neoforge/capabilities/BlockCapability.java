// Stand-in for NeoForge's block capability: a key that a level is asked for at a position and side.
package net.neoforged.neoforge.capabilities;

public final class BlockCapability<T, C> {
}
