// Stand-in host: a barrel's snapshot.
package standin.world;

import org.bukkit.block.Barrel;

final class StandInBarrel extends StandInContainer implements Barrel {
    StandInBarrel(StandInBlock block, StandInBlock.Cell cell) {
        super(block, cell);
    }
}
