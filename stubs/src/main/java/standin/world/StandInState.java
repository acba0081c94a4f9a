// Stand-in host: a snapshot of a block's data, written back by update.
package standin.world;

import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

class StandInState implements BlockState {
    final StandInBlock block;
    private BlockData data;

    StandInState(StandInBlock block, BlockData data) {
        this.block = block;
        this.data = data;
    }

    @Override
    public BlockData getBlockData() { return data.clone(); }

    /**
     * Null fails with a NullPointerException here, where Bukkit throws IllegalArgumentException.
     */
    @Override
    public void setBlockData(BlockData data) { this.data = data.clone(); }

    @Override
    public boolean update(boolean force) {
        return block.update(data, null, force);
    }
}
