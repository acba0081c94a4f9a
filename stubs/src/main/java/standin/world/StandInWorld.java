// Stand-in host: a world kept in memory; blocks by position, chunks 16x16, entities in spawn order.
package standin.world;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class StandInWorld implements World {
    private final String name;
    private final Map<Pos, StandInBlock.Cell> cells = new HashMap<>();
    private final Map<Pos, StandInChunk> chunks = new LinkedHashMap<>();
    private final Map<UUID, StandInEntity> entities = new LinkedHashMap<>();
    private final ServerLevel handle = new ServerLevel();

    public StandInWorld(String name) {
        this.name = name;
    }

    @Override
    public String getName() { return name; }

    /** The level that Arclight's CraftWorld.getHandle() gives: modded blocks placed through the console. */
    public ServerLevel getHandle() { return handle; }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(new Pos(x, 0, z), key -> new StandInChunk(this, x, z));
    }

    @Override
    public Chunk getChunkAt(Location location) {
        return getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        StandInChunk chunk = chunks.get(new Pos(x, 0, z));
        return chunk != null && chunk.isLoaded();
    }

    @Override
    public List<Entity> getEntities() {
        List<Entity> result = new ArrayList<>();
        for (StandInEntity entity : entities.values()) {
            if (getChunkAt(entity.getLocation()).isLoaded()) result.add(entity);
        }
        return result;
    }

    @Override
    public List<Player> getPlayers() {
        return Bukkit.getOnlinePlayers().stream()
                .filter(player -> player.getWorld() == this)
                .<Player>map(player -> player)
                .toList();
    }

    /**
     * Keeps an entity when its location alone lies within the box, edges included, unlike Bukkit,
     * which keeps any entity whose bounding box overlaps the box, so a wide entity centred just
     * outside is missed here.
     */
    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : getEntities()) {
            Location at = entity.getLocation();
            if (Math.abs(at.getX() - location.getX()) <= x && Math.abs(at.getY() - location.getY()) <= y
                    && Math.abs(at.getZ() - location.getZ()) <= z) {
                result.add(entity);
            }
        }
        return result;
    }

    /**
     * Only interaction, item display, text display and slime can be spawned; any other type throws
     * IllegalArgumentException, whereas Bukkit also spawns the other spawnable types.
     */
    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        StandInEntity entity = switch (type) {
            case INTERACTION -> new StandInInteraction(this, location);
            case ITEM_DISPLAY -> new StandInItemDisplay(this, location);
            case TEXT_DISPLAY -> new StandInTextDisplay(this, location);
            case SLIME -> new StandInSlime(this, location);
            default -> throw new IllegalArgumentException("Cannot spawn " + type);
        };
        add(entity);
        return entity;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz) {
        for (EntityType type : EntityType.values()) {
            if (type.getEntityClass() == clazz) return clazz.cast(spawnEntity(location, type));
        }
        throw new IllegalArgumentException("Cannot spawn " + clazz.getSimpleName());
    }

    /**
     * The item lands exactly at the given location, unlike Bukkit, which adds a small random
     * offset to a naturally dropped item.
     */
    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        StandInItem entity = new StandInItem(this, location, item.clone());
        add(entity);
        return entity;
    }

    /** Loads the chunks within the radius of the players here; unloads those only players kept. */
    public void keepLoadedAround(Collection<Location> playerLocations, int radiusChunks) {
        Set<Chunk> wanted = new LinkedHashSet<>();
        for (Location location : playerLocations) {
            if (location.getWorld() != this) continue;
            int chunkX = location.getBlockX() >> 4, chunkZ = location.getBlockZ() >> 4;
            for (int x = chunkX - radiusChunks; x <= chunkX + radiusChunks; x++) {
                for (int z = chunkZ - radiusChunks; z <= chunkZ + radiusChunks; z++) {
                    wanted.add(getChunkAt(x, z));
                }
            }
        }
        for (StandInChunk chunk : List.copyOf(chunks.values())) {
            if (!wanted.contains(chunk)) chunk.keptByPlayers(false);
        }
        for (Chunk chunk : wanted) ((StandInChunk) chunk).keptByPlayers(true);
    }

    /** Every entity not removed, loaded or not, in spawn order. */
    public List<Entity> entityList() {
        return new ArrayList<>(entities.values());
    }

    List<Entity> entitiesIn(StandInChunk chunk) {
        List<Entity> result = new ArrayList<>();
        for (StandInEntity entity : entities.values()) {
            if (getChunkAt(entity.getLocation()) == chunk) result.add(entity);
        }
        return result;
    }

    void add(StandInEntity entity) {
        entities.put(entity.getUniqueId(), entity);
    }

    boolean forget(StandInEntity entity) {
        return entities.remove(entity.getUniqueId(), entity);
    }

    StandInBlock.Cell cell(int x, int y, int z) {
        return cells.get(new Pos(x, y, z));
    }

    void cell(int x, int y, int z, StandInBlock.Cell cell) {
        if (cell == null) cells.remove(new Pos(x, y, z));
        else cells.put(new Pos(x, y, z), cell);
    }

    private record Pos(int x, int y, int z) {
    }
}
