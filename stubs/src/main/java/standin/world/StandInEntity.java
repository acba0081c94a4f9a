// Stand-in host: the base of every entity; position, persistent data and removal.
package standin.world;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.persistence.PersistentDataContainer;

public class StandInEntity implements Entity {
    private final UUID uniqueId = UUID.randomUUID();
    private final EntityType type;
    private final PersistentData persistentData = new PersistentData();
    private StandInWorld world;
    private Location location;
    private boolean removed;
    private boolean gravity = true;
    private boolean invulnerable;
    private boolean persistent = true;
    private boolean silent;

    public StandInEntity(StandInWorld world, EntityType type, Location location) {
        this.world = world;
        this.type = type;
        // Pitch is always set to zero, whereas a Bukkit spawn keeps the location's pitch.
        this.location = new Location(world, location.getX(), location.getY(), location.getZ(), location.getYaw(), 0.0f);
    }

    @Override
    public UUID getUniqueId() { return uniqueId; }

    @Override
    public EntityType getType() { return type; }

    @Override
    public Location getLocation() { return location.clone(); }

    @Override
    public World getWorld() { return world; }

    @Override
    public BlockFace getFacing() {
        return switch (Math.floorMod(Math.round(location.getYaw() / 90.0f), 4)) {
            case 0 -> BlockFace.SOUTH;
            case 1 -> BlockFace.WEST;
            case 2 -> BlockFace.NORTH;
            default -> BlockFace.EAST;
        };
    }

    @Override
    public boolean teleport(Location location) {
        StandInWorld target = (StandInWorld) location.getWorld();
        if (target != world && world.forget(this)) target.add(this);
        world = target;
        this.location = location.clone();
        return true;
    }

    @Override
    public void remove() {
        removed = true;
        world.forget(this);
    }

    /**
     * Only removal makes this false, while Bukkit also gives false for dead entities or ones in
     * unloaded chunks.
     */
    @Override
    public boolean isValid() { return !removed; }

    @Override
    public PersistentDataContainer getPersistentDataContainer() { return persistentData; }

    @Override
    public void setGravity(boolean gravity) { this.gravity = gravity; }

    @Override
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    @Override
    public void setPersistent(boolean persistent) { this.persistent = persistent; }

    @Override
    public void setSilent(boolean silent) { this.silent = silent; }
}
