// Stand-in host: a view of one block position; what it holds lives in the world's cells.
package standin.world;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.Inventory;

import standin.StandInInventory;

final class StandInBlock implements Block {
    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Material getType() {
        Cell cell = world.cell(x, y, z);
        return cell == null ? Material.AIR : cell.data.getMaterial();
    }

    @Override
    public void setType(Material type) {
        setType(type, true);
    }

    @Override
    public void setType(Material type, boolean applyPhysics) {
        // applyPhysics is ignored and no neighbour updates happen, unlike Bukkit.
        if (getType() == type) return;
        if (type.isAir()) {
            world.cell(x, y, z, null);
            return;
        }
        Cell cell = new Cell(type.createBlockData());
        world.cell(x, y, z, cell);
        // Only barrels and chests get an inventory and a container state here, while Bukkit gives
        // one to every container block.
        if (type == Material.BARREL || type == Material.CHEST) {
            cell.inventory = new StandInInventory((StandInContainer) getState(), 27,
                    type == Material.BARREL ? "Barrel" : "Chest");
        }
    }

    @Override
    public BlockData getBlockData() {
        Cell cell = world.cell(x, y, z);
        return cell == null ? Material.AIR.createBlockData() : cell.data.clone();
    }

    @Override
    public void setBlockData(BlockData data) {
        setType(data.getMaterial());
        Cell cell = world.cell(x, y, z);
        if (cell != null) cell.data = data.clone();
    }

    @Override
    public BlockState getState() {
        Cell cell = world.cell(x, y, z);
        if (cell == null) return new StandInState(this, Material.AIR.createBlockData());
        return switch (cell.data.getMaterial()) {
            case BARREL -> new StandInBarrel(this, cell);
            case CHEST -> new StandInContainer(this, cell);
            default -> new StandInState(this, cell.data.clone());
        };
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public World getWorld() { return world; }

    @Override
    public boolean isEmpty() { return getType().isAir(); }

    /**
     * Only air counts as passable, unlike Bukkit, where blocks such as grass or open doors do too.
     */
    @Override
    public boolean isPassable() { return getType().isAir(); }

    /** Writes a state's block data and persistent data back; a changed type only when forced. */
    boolean update(BlockData data, PersistentData persistentData, boolean force) {
        if (getType() != data.getMaterial()) {
            if (!force) return false;
            setType(data.getMaterial());
        }
        Cell cell = world.cell(x, y, z);
        if (cell != null) {
            cell.data = data.clone();
            if (persistentData != null) cell.persistentData = persistentData.copy();
        }
        return true;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInBlock that && world == that.world && x == that.x && y == that.y && z == that.z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }

    static final class Cell {
        BlockData data;
        PersistentData persistentData = new PersistentData();
        Inventory inventory;

        Cell(BlockData data) {
            this.data = data;
        }
    }
}
