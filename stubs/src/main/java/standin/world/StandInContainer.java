// Stand-in host: a container block's snapshot; persistent data copied, the inventory live.
package standin.world;

import org.bukkit.block.Container;
import org.bukkit.inventory.Inventory;
import org.bukkit.persistence.PersistentDataContainer;

class StandInContainer extends StandInState implements Container {
    private final StandInBlock.Cell cell;
    private final PersistentData persistentData;

    StandInContainer(StandInBlock block, StandInBlock.Cell cell) {
        super(block, cell.data.clone());
        this.cell = cell;
        this.persistentData = cell.persistentData.copy();
    }

    @Override
    public Inventory getInventory() { return cell.inventory; }

    @Override
    public PersistentDataContainer getPersistentDataContainer() { return persistentData; }

    @Override
    public boolean update(boolean force) {
        return block.update(getBlockData(), persistentData, force);
    }
}
