// Stand-in host: an interaction entity with its hit box.
package standin.world;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Interaction;

final class StandInInteraction extends StandInEntity implements Interaction {
    private float width = 1.0f;
    private float height = 1.0f;
    private boolean responsive;

    StandInInteraction(StandInWorld world, Location location) {
        super(world, EntityType.INTERACTION, location);
    }

    @Override
    public void setInteractionWidth(float width) { this.width = width; }

    @Override
    public void setInteractionHeight(float height) { this.height = height; }

    @Override
    public void setResponsive(boolean responsive) { this.responsive = responsive; }
}
