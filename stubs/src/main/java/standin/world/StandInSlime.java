// Stand-in host: a slime, used as a machine's collision box.
package standin.world;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Slime;
import org.bukkit.potion.PotionEffect;

final class StandInSlime extends StandInEntity implements Slime {
    private final List<PotionEffect> effects = new ArrayList<>();
    private int size = 1;
    private boolean ai = true;
    private boolean collidable = true;
    private boolean removeWhenFarAway = true;

    StandInSlime(StandInWorld world, Location location) {
        super(world, EntityType.SLIME, location);
    }

    @Override
    public void setSize(int size) { this.size = size; }

    @Override
    public void setAI(boolean ai) { this.ai = ai; }

    @Override
    public void setCollidable(boolean collidable) { this.collidable = collidable; }

    @Override
    public void setRemoveWhenFarAway(boolean remove) { this.removeWhenFarAway = remove; }

    /**
     * Appends and returns true even for a type already present, while Bukkit keeps one effect per
     * type.
     */
    @Override
    public boolean addPotionEffect(PotionEffect effect) { return effects.add(effect); }
}
