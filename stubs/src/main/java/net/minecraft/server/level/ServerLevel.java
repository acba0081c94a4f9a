// Stand-in for Minecraft's server level (Arclight's CraftWorld.getHandle()): block entities and item handlers of modded blocks.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

public final class ServerLevel {
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<BlockPos, IItemHandler> itemHandlers = new HashMap<>();

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    @SuppressWarnings("unchecked")
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        return capability == Capabilities.ItemHandler.BLOCK ? (T) itemHandlers.get(pos) : null;
    }

    /** Stand-in host: a plain modded container with its slots. */
    public void container(BlockPos pos, int slots) {
        blockEntities.put(pos, new BlockEntity());
        itemHandlers.put(pos, new ItemStackHandler(slots));
    }

    /** Stand-in host: a Create item vault along X from its controller, width x width across, 20 slots a block shared by all. */
    public void vault(BlockPos controller, int width, int height) {
        IItemHandler inventory = new ItemStackHandler(width * width * height * 20);
        for (int layer = 0; layer < height; layer++) {
            for (int first = 0; first < width; first++) {
                for (int second = 0; second < width; second++) {
                    BlockPos pos = controller.offset(layer, first, second);
                    blockEntities.put(pos, new ItemVaultBlockEntity(controller, width, height, Direction.Axis.X));
                    itemHandlers.put(pos, inventory);
                }
            }
        }
    }
}
