// Stand-in host: a chunk, loaded while a nearby player keeps it; one the plug-in loads unloads when players next move and none is near.
package standin.world;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.event.world.ChunkLoadEvent;

final class StandInChunk implements Chunk {
    private final StandInWorld world;
    private final int x;
    private final int z;
    private boolean byPlugin;
    private boolean byPlayers;
    private boolean everLoaded;

    StandInChunk(StandInWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override
    public int getX() { return x; }

    @Override
    public int getZ() { return z; }

    @Override
    public World getWorld() { return world; }

    @Override
    public boolean isLoaded() { return byPlugin || byPlayers; }

    @Override
    public boolean load() {
        boolean before = isLoaded();
        byPlugin = true;
        if (!before) loaded();
        return true;
    }

    @Override
    public boolean unload() {
        byPlugin = false;
        return !isLoaded();
    }

    @Override
    public Entity[] getEntities() {
        return world.entitiesIn(this).toArray(new Entity[0]);
    }

    void keptByPlayers(boolean kept) {
        boolean before = isLoaded();
        byPlayers = kept;
        byPlugin &= kept;
        if (!before && kept) loaded();
    }

    private void loaded() {
        // The first load in this run counts as new, where Bukkit's ChunkLoadEvent calls a chunk
        // new only when it was just generated.
        boolean first = !everLoaded;
        everLoaded = true;
        Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(this, first));
    }
}
