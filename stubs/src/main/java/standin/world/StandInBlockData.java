// Stand-in host: block data of a material; barrels and chests get a facing.
package standin.world;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;

public class StandInBlockData implements BlockData {
    private final Material material;

    StandInBlockData(Material material) {
        this.material = material;
    }

    /**
     * Only barrels and chests get a facing here, while in Bukkit stairs, furnaces and many other
     * blocks are directional too.
     */
    public static BlockData of(Material material) {
        return material == Material.BARREL || material == Material.CHEST
                ? new Facing(material, BlockFace.NORTH) : new StandInBlockData(material);
    }

    @Override
    public Material getMaterial() { return material; }

    @Override
    public BlockData clone() {
        return new StandInBlockData(material);
    }

    static final class Facing extends StandInBlockData implements Directional {
        private BlockFace facing;

        Facing(Material material, BlockFace facing) {
            super(material);
            this.facing = facing;
        }

        @Override
        public BlockFace getFacing() { return facing; }

        @Override
        public void setFacing(BlockFace facing) { this.facing = facing; }

        @Override
        public BlockData clone() {
            return new Facing(getMaterial(), facing);
        }
    }
}
