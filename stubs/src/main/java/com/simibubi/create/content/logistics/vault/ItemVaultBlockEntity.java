// Stand-in for Create's item vault block entity: one block of a vault, naming its controller and the vault's size.
package com.simibubi.create.content.logistics.vault;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ItemVaultBlockEntity extends BlockEntity {
    private final BlockPos controller;
    private final int width;
    private final int height;
    private final Direction.Axis axis;

    public ItemVaultBlockEntity(BlockPos controller, int width, int height, Direction.Axis axis) {
        this.controller = controller;
        this.width = width;
        this.height = height;
        this.axis = axis;
    }

    public BlockPos getController() { return controller; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public Direction.Axis getMainConnectionAxis() { return axis; }
}
