// Stand-in for Minecraft's block entity: what a modded block placed through the console holds at its position.
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
