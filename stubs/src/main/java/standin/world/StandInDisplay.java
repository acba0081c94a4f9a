// Stand-in host: what item and text displays share.
package standin.world;

import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.EntityType;
import org.bukkit.util.Transformation;

abstract class StandInDisplay extends StandInEntity implements Display {
    private Transformation transformation;
    private Billboard billboard = Billboard.FIXED;
    private float viewRange = 1.0f;
    private float width;
    private float height;

    StandInDisplay(StandInWorld world, EntityType type, Location location) {
        super(world, type, location);
    }

    /**
     * Null is stored without a check here, unlike Bukkit, which rejects a null transformation.
     */
    @Override
    public void setTransformation(Transformation transformation) { this.transformation = transformation; }

    @Override
    public void setBillboard(Billboard billboard) { this.billboard = billboard; }

    @Override
    public void setViewRange(float range) { this.viewRange = range; }

    @Override
    public void setDisplayWidth(float width) { this.width = width; }

    @Override
    public void setDisplayHeight(float height) { this.height = height; }
}
