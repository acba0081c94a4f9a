/*
 * Finds an item storage behind a block position on a modded server through reflection, and wraps
 * it as an InventoryPort that works in Bukkit ItemStacks. The constructor decides once whether the
 * server and the required classes are present. find resolves the world handle and, if a
 * multi-block vault part was clicked, redirects the query to the vault's controller. It then
 * queries the block item-handler capability there and returns a port together with the chunks it
 * had to load. The port converts stacks in both directions through CraftItemStack and applies
 * changes slot by slot, simulating first and rolling back on failure.
 */
package ru.torrimex.bankSystem.storage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class ReflectionNeoForgeBridge {
    private static final String CREATE_VAULT_CLASS =
            "com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity";

    private final JavaPlugin plugin;
    /**
     * True only on a detected Arclight server where the capability, handler and position classes
     * and CraftItemStack can all be loaded; it is fixed for the object's life, so find never
     * repeats detection.
     */
    private final boolean available;
    private final Class<?> craftItemStack;
    /**
     * Set after find logs its first failure, so later failures return null without logging.
     */
    private boolean warned;

    public ReflectionNeoForgeBridge(JavaPlugin plugin) {
        this.plugin = plugin;
        String serverName = Bukkit.getName().toLowerCase(Locale.ROOT);
        String version = Bukkit.getVersion().toLowerCase(Locale.ROOT);
        // Matching is case-insensitive, and a match in either the server name or the version text
        // counts.
        boolean arclight = serverName.contains("arclight") || version.contains("arclight");
        // CraftItemStack is looked up only on such servers; elsewhere it stays null, which on its
        // own keeps available false.
        this.craftItemStack = arclight ? findCraftItemStack() : null;
        this.available = arclight
                && classPresent("net.neoforged.neoforge.capabilities.Capabilities$ItemHandler")
                && classPresent("net.neoforged.neoforge.items.IItemHandler")
                && classPresent("net.minecraft.core.BlockPos")
                && craftItemStack != null;
        // The warning depends on the neoforge-enabled setting, which defaults to true. The info
        // line below needs the bridge available, the vault setting on and the vault class
        // loadable.
        if (plugin.getConfig().getBoolean("storage.neoforge-enabled", true)
                && arclight && !available) {
            plugin.getLogger().warning(
                    "Arclight detected but NeoForge item-handler API is unavailable; "
                            + "Bukkit containers remain available.");
        } else if (available
                && plugin.getConfig().getBoolean("storage.create-item-vault-enabled", true)
                && classPresent(CREATE_VAULT_CLASS)) {
            plugin.getLogger().info("Create Item Vault storage integration enabled.");
        }
    }

    /**
     * Returns null when the bridge is unavailable or disabled by config, or when the location or
     * its world is null. It also returns null when no handler is found or any reflective step
     * fails. Only a non-null result passes loaded chunks on instead of unloading them here.
     */
    public StorageResult find(Location location, BlockFace accessFrom) {
        if (!available || !plugin.getConfig().getBoolean("storage.neoforge-enabled", true)
                || location == null || location.getWorld() == null) {
            return null;
        }
        // Collects the chunks that resolveCreateVault loads; every exit below either unloads them
        // or hands them to the caller.
        List<Chunk> loadedChunks = new ArrayList<>();
        try {
            // getHandle is looked up on the world's runtime class to reach the server-side level
            // object.
            Object level = location.getWorld().getClass().getMethod("getHandle")
                    .invoke(location.getWorld());
            Class<?> posClass = loadClass("net.minecraft.core.BlockPos");
            Object clickedPos = posClass.getConstructor(int.class, int.class, int.class)
                    .newInstance(location.getBlockX(), location.getBlockY(), location.getBlockZ());
            CreateVault createVault = plugin.getConfig().getBoolean(
                    "storage.create-item-vault-enabled", true)
                    ? resolveCreateVault(level, location.getWorld(), clickedPos, posClass,
                    loadedChunks) : null;
            // A clicked vault part is redirected to its controller, so every part of one vault
            // reaches the same handler.
            Object queryPos = createVault == null ? clickedPos : createVault.controllerPos();
            Class<?> capabilitiesClass =
                    loadClass("net.neoforged.neoforge.capabilities.Capabilities$ItemHandler");
            Object blockCapability = capabilitiesClass.getField("BLOCK").get(null);
            Object accessDirection = direction(accessFrom);
            // The method is matched by shape rather than by exact signature: three parameters, the
            // first two accepting the capability and position types.
            var getCapability = findMethod(level.getClass(), "getCapability", 3,
                    List.of(blockCapability.getClass(), posClass));
            if (getCapability == null) {
                unload(loadedChunks);
                return null;
            }
            // accessDirection is null when accessFrom is null.
            Object handler = getCapability.invoke(level, blockCapability, queryPos, accessDirection);
            if (handler == null) {
                unload(loadedChunks);
                return null;
            }
            // Example: a plain block at 10, 64, -5 in world "world" gets the key
            // "neoforge:world:10:64:-5". A vault uses its controller-based key, so all of its
            // parts share one key.
            String key = createVault == null
                    ? "neoforge:" + location.getWorld().getName() + ":"
                    + location.getBlockX() + ":" + location.getBlockY() + ":" + location.getBlockZ()
                    : createVault.key();
            return new StorageResult(new NeoForgeInventoryPort(key, handler, craftItemStack),
                    List.copyOf(loadedChunks));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            unload(loadedChunks);
            if (!warned) {
                warned = true;
                plugin.getLogger().warning("NeoForge storage bridge is unavailable on this server build: "
                        + rootMessage(exception));
            }
            return null;
        }
    }

    /**
     * Returns null when the vault class is absent or the clicked block entity is not a vault.
     * Throws when the block is a vault but its controller or any expected part is missing or
     * inconsistent, so find rejects partial vaults instead of falling back to the clicked block.
     */
    private CreateVault resolveCreateVault(Object level, World world, Object clickedPos,
                                           Class<?> posClass, List<Chunk> loadedChunks)
            throws ReflectiveOperationException {
        Class<?> vaultClass;
        try {
            vaultClass = loadClass(CREATE_VAULT_CLASS);
        } catch (ClassNotFoundException ignored) {
            return null;
        }
        var getBlockEntity = level.getClass().getMethod("getBlockEntity", posClass);
        Object clickedEntity = getBlockEntity.invoke(level, clickedPos);
        if (!vaultClass.isInstance(clickedEntity)) return null;
        var getController = vaultClass.getMethod("getController");
        Object controllerPos = getController.invoke(clickedEntity);
        if (controllerPos == null) {
            throw new IllegalStateException("Create Item Vault has no controller");
        }
        // The controller may sit in an unloaded chunk, so that chunk is loaded before the
        // controller's block entity is read.
        loadChunk(world, x(controllerPos), z(controllerPos), loadedChunks);
        Object controller = getBlockEntity.invoke(level, controllerPos);
        if (!vaultClass.isInstance(controller)) {
            throw new IllegalStateException("Create Item Vault controller is unavailable");
        }
        int width = (Integer) vaultClass.getMethod("getWidth").invoke(controller);
        int height = (Integer) vaultClass.getMethod("getHeight").invoke(controller);
        Object mainAxis = vaultClass.getMethod("getMainConnectionAxis").invoke(controller);
        // Any axis value other than an enum constant named Z, including null, is treated as the X
        // axis.
        boolean zAxis = mainAxis instanceof Enum<?> value && value.name().equals("Z");
        // Multiplied in long. Example: width 3 and height 4 give 36 positions, well under the cap
        // of 4096, which also keeps the int cast of the list capacity small.
        long count = (long) width * width * height;
        if (width < 1 || height < 1 || count > 4096L) {
            throw new IllegalStateException("Create Item Vault dimensions are invalid");
        }
        var offsetMethod = posClass.getMethod("offset", int.class, int.class, int.class);
        List<Object> parts = new ArrayList<>((int) count);
        // "height" runs along the main axis, the width x width cross-section across the other two
        for (int layer = 0; layer < height; layer++) {
            for (int first = 0; first < width; first++) {
                for (int second = 0; second < width; second++) {
                    // Example: with zAxis set, layer 2, first 1 and second 0 give a controller
                    // offset of (1, 0, 2); without it, the same indices give (2, 1, 0).
                    Object pos = zAxis
                            ? offsetMethod.invoke(controllerPos, first, second, layer)
                            : offsetMethod.invoke(controllerPos, layer, first, second);
                    parts.add(pos);
                    // Each part's chunk is loaded before the verification pass below reads that
                    // part's block entity.
                    loadChunk(world, x(pos), z(pos), loadedChunks);
                }
            }
        }
        // Every position in the box must hold a vault whose controller equals this controller, so
        // a broken or differently sized structure is rejected.
        for (Object pos : parts) {
            Object entity = getBlockEntity.invoke(level, pos);
            if (!vaultClass.isInstance(entity)
                    || !controllerPos.equals(getController.invoke(entity))) {
                throw new IllegalStateException("Create Item Vault structure is incomplete");
            }
        }
        String key = "neoforge:create_item_vault:" + world.getName() + ":"
                + x(controllerPos) + ":" + y(controllerPos) + ":" + z(controllerPos);
        return new CreateVault(controllerPos, key);
    }

    /**
     * floorDiv rounds negative coordinates down: block -1 is in chunk -1 and block 17 is in chunk
     * 1.
     */
    private void loadChunk(World world, int blockX, int blockZ, List<Chunk> loadedChunks) {
        int chunkX = Math.floorDiv(blockX, 16);
        int chunkZ = Math.floorDiv(blockZ, 16);
        // Chunks that are already loaded are neither loaded nor tracked, so the later unload only
        // touches chunks this class loaded.
        if (world.isChunkLoaded(chunkX, chunkZ)) return;
        Chunk chunk = world.getChunkAt(chunkX, chunkZ);
        if (!chunk.isLoaded() && !chunk.load()) {
            throw new IllegalStateException("Unable to load Create Item Vault chunk "
                    + chunkX + "," + chunkZ);
        }
        // Entries are compared by coordinates and world, so a chunk shared by many vault parts is
        // listed only once.
        boolean alreadyTracked = loadedChunks.stream().anyMatch(tracked ->
                tracked.getX() == chunkX && tracked.getZ() == chunkZ
                        && tracked.getWorld().equals(world));
        if (!alreadyTracked) loadedChunks.add(chunk);
    }

    /**
     * Coordinates are read reflectively by method name from the position's runtime class.
     */
    private int x(Object pos) throws ReflectiveOperationException {
        return (Integer) pos.getClass().getMethod("getX").invoke(pos);
    }

    private int y(Object pos) throws ReflectiveOperationException {
        return (Integer) pos.getClass().getMethod("getY").invoke(pos);
    }

    private int z(Object pos) throws ReflectiveOperationException {
        return (Integer) pos.getClass().getMethod("getZ").invoke(pos);
    }

    /**
     * Maps a BlockFace to the Direction constant of the same name. A face with no such constant
     * makes valueOf throw IllegalArgumentException, which find turns into null.
     */
    private Object direction(BlockFace face) throws ReflectiveOperationException {
        if (face == null) return null;
        Class<? extends Enum> type = directionClass().asSubclass(Enum.class);
        return Enum.valueOf(type, face.name().toUpperCase(Locale.ROOT));
    }

    private Class<?> directionClass() throws ClassNotFoundException {
        return loadClass("net.minecraft.core.Direction");
    }

    /**
     * Only the first two parameter types are checked against preferredTypes, so the list needs at
     * least two entries and the third parameter is unconstrained. Returns the first public match
     * in getMethods order, or null.
     */
    private Method findMethod(Class<?> type, String name, int parameters,
                                                List<Class<?>> preferredTypes) {
        return Arrays.stream(type.getMethods())
                .filter(method -> method.getName().equals(name))
                .filter(method -> method.getParameterCount() == parameters)
                .filter(method -> method.getParameterTypes()[0].isAssignableFrom(preferredTypes.get(0)))
                .filter(method -> method.getParameterTypes()[1].isAssignableFrom(preferredTypes.get(1)))
                .findFirst().orElse(null);
    }

    /**
     * Tries the server class's own package first, then the unversioned package; returns null when
     * neither loads.
     */
    private Class<?> findCraftItemStack() {
        String packageName = Bukkit.getServer().getClass().getPackageName();
        for (String name : List.of(
                packageName + ".inventory.CraftItemStack",
                "org.bukkit.craftbukkit.inventory.CraftItemStack")) {
            try {
                return loadClass(name);
            } catch (ClassNotFoundException ignored) {
            }
        }
        return null;
    }

    /**
     * Any failure to resolve the class counts as absent, including linkage errors raised while
     * loading it.
     */
    private boolean classPresent(String name) {
        try {
            loadClass(name);
            return true;
        } catch (ClassNotFoundException | LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    private Class<?> loadClass(String name) throws ClassNotFoundException {
        try {
            // Loads without initializing the class, trying the plugin's loader first and then the
            // thread context loader; an exception from the second attempt propagates.
            return Class.forName(name, false, plugin.getClass().getClassLoader());
        } catch (ClassNotFoundException ignored) {
            return Class.forName(name, false, Thread.currentThread().getContextClassLoader());
        }
    }

    /**
     * Unwraps nested InvocationTargetExceptions down to the first real cause, then formats it as
     * simple class name plus message. Example: "IllegalStateException: Create Item Vault has no
     * controller".
     */
    private String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current instanceof InvocationTargetException invocation
                && invocation.getCause() != null) {
            current = invocation.getCause();
        }
        return current.getClass().getSimpleName()
                + (current.getMessage() == null ? "" : ": " + current.getMessage());
    }

    /**
     * Unloads in reverse order of loading.
     */
    private void unload(List<Chunk> chunks) {
        for (int i = chunks.size() - 1; i >= 0; i--) chunks.get(i).unload();
    }

    /**
     * Carries the port and the chunks find loaded; whoever receives it is responsible for
     * unloading those chunks.
     */
    public record StorageResult(InventoryPort port, List<Chunk> loadedChunks) {}

    /**
     * controllerPos is the server position object of the vault's controller, and key names the
     * vault by world and controller coordinates.
     */
    private record CreateVault(Object controllerPos, String key) {}

    /**
     * Adapts an item handler to InventoryPort with optimistic checking: contents records a
     * snapshot, and replace refuses to act if the handler no longer matches it.
     */
    private static final class NeoForgeInventoryPort implements InventoryPort {
        private final String key;
        private final Object handler;
        private final Method slots;
        private final Method getStack;
        private final Method extract;
        private final Method insert;
        private final Method valid;
        private final Method slotLimit;
        private final Method asBukkitCopy;
        private final Method asNmsCopy;
        /**
         * Holds the snapshot from the last contents call or from the last successful replace or
         * rollback. While it is still null, replace uses a fresh read as its baseline.
         */
        private ItemStack[] expected;

        private NeoForgeInventoryPort(String key, Object handler, Class<?> craftItemStack)
                throws ReflectiveOperationException {
            this.key = key;
            this.handler = handler;
            // Method handles are resolved once on the handler's runtime class; a handler lacking
            // any of them fails construction, and find then returns null.
            this.slots = handler.getClass().getMethod("getSlots");
            this.getStack = handler.getClass().getMethod("getStackInSlot", int.class);
            this.extract = handler.getClass().getMethod("extractItem", int.class, int.class, boolean.class);
            // The server ItemStack class is loaded through the handler's own loader so that the
            // parameter types match the handler's methods.
            Class<?> nmsItem = Class.forName("net.minecraft.world.item.ItemStack", false,
                    handler.getClass().getClassLoader());
            this.insert = handler.getClass().getMethod("insertItem", int.class, nmsItem, boolean.class);
            this.valid = handler.getClass().getMethod("isItemValid", int.class, nmsItem);
            this.slotLimit = handler.getClass().getMethod("getSlotLimit", int.class);
            this.asBukkitCopy = craftItemStack.getMethod("asBukkitCopy", nmsItem);
            this.asNmsCopy = craftItemStack.getMethod("asNMSCopy", ItemStack.class);
        }

        @Override
        public String key() { return key; }

        @Override
        public ItemStack[] contents() {
            // Callers get the array that was read, while expected keeps separate clones, so edits
            // to the returned stacks do not change the snapshot.
            ItemStack[] current = read();
            expected = cloneItems(current);
            return current;
        }

        @Override
        public void replace(ItemStack[] desired) {
            // The steps are: check the slot count and that the contents still equal the baseline,
            // simulate every change, apply the changes, then verify the result. A runtime failure
            // during apply or verification triggers a rollback to the baseline.
            ItemStack[] before = read();
            ItemStack[] baseline = expected == null ? cloneItems(before) : cloneItems(expected);
            if (desired.length != before.length) {
                throw new IllegalStateException("NeoForge handler slot count changed");
            }
            if (!sameContents(before, baseline)) {
                throw new IllegalStateException("NeoForge handler contents changed during transaction");
            }
            ItemStack[] target = cloneItems(desired);
            // Preflight runs outside the try because it only simulates, so a rejection there
            // leaves nothing to roll back.
            preflight(baseline, target);
            try {
                apply(baseline, target);
                ItemStack[] after = read();
                if (!sameContents(after, target)) {
                    throw new IllegalStateException("NeoForge handler did not apply the requested changes");
                }
                expected = cloneItems(target);
            } catch (RuntimeException failure) {
                try {
                    // Rollback starts from the actual current contents rather than the target,
                    // since apply may have stopped part-way.
                    ItemStack[] current = read();
                    apply(current, baseline);
                    if (!sameContents(read(), baseline)) {
                        throw new IllegalStateException("NeoForge handler rollback verification failed");
                    }
                    expected = cloneItems(baseline);
                } catch (RuntimeException rollbackFailure) {
                    // A failed rollback is attached to the original failure, which is the one
                    // rethrown; expected then keeps its earlier value.
                    failure.addSuppressed(rollbackFailure);
                }
                throw failure;
            }
        }

        private ItemStack[] read() {
            try {
                int count = (Integer) slots.invoke(handler);
                ItemStack[] result = new ItemStack[count];
                for (int slot = 0; slot < count; slot++) {
                    ItemStack item = (ItemStack) asBukkitCopy.invoke(null,
                            getStack.invoke(handler, slot));
                    // Empty results such as air or zero amounts become null, so comparisons treat
                    // all empties alike.
                    result[slot] = empty(item) ? null : item;
                }
                return result;
            } catch (ReflectiveOperationException exception) {
                throw failure("Unable to read NeoForge item handler", exception);
            }
        }

        /**
         * Example: 10 similar items becoming 4 simulates extracting 6, and becoming 15 simulates
         * inserting 5. A different item simulates extracting all 10, then checks the new item with
         * isItemValid and the slot limit, since a simulation leaves the old item in place.
         */
        private void preflight(ItemStack[] before, ItemStack[] after) {
            for (int slot = 0; slot < before.length; slot++) {
                ItemStack previous = before[slot];
                ItemStack desired = after[slot];
                if (same(previous, desired)) continue;
                if (empty(previous)) {
                    simulateInsert(slot, desired, desired.getAmount());
                } else if (empty(desired)) {
                    simulateExtract(slot, previous, previous.getAmount());
                } else if (previous.isSimilar(desired)) {
                    int difference = desired.getAmount() - previous.getAmount();
                    if (difference > 0) {
                        simulateInsert(slot, desired, difference);
                    } else {
                        simulateExtract(slot, previous, -difference);
                    }
                } else {
                    simulateExtract(slot, previous, previous.getAmount());
                    if (!itemValid(slot, desired) || desired.getAmount() > getSlotLimit(slot)) {
                        throw new IllegalStateException(
                                "NeoForge handler rejected replacement in slot " + slot);
                    }
                }
            }
        }

        /**
         * Follows the same cases as preflight but commits each step; a different item is removed
         * in full before the new one is inserted.
         */
        private void apply(ItemStack[] before, ItemStack[] after) {
            for (int slot = 0; slot < before.length; slot++) {
                ItemStack previous = before[slot];
                ItemStack desired = after[slot];
                if (same(previous, desired)) continue;
                if (empty(previous)) {
                    insertExact(slot, desired, desired.getAmount(), false);
                } else if (empty(desired)) {
                    extractExact(slot, previous, previous.getAmount(), false);
                } else if (previous.isSimilar(desired)) {
                    int difference = desired.getAmount() - previous.getAmount();
                    if (difference > 0) {
                        insertExact(slot, desired, difference, false);
                    } else {
                        extractExact(slot, previous, -difference, false);
                    }
                } else {
                    extractExact(slot, previous, previous.getAmount(), false);
                    insertExact(slot, desired, desired.getAmount(), false);
                }
            }
        }

        private void simulateExtract(int slot, ItemStack expectedItem, int amount) {
            extractExact(slot, expectedItem, amount, true);
        }

        private void simulateInsert(int slot, ItemStack item, int amount) {
            insertExact(slot, item, amount, true);
        }

        /**
         * A non-positive amount does nothing. Otherwise the handler must return exactly amount
         * items similar to expectedItem, or the step fails.
         */
        private void extractExact(int slot, ItemStack expectedItem, int amount, boolean simulate) {
            if (amount <= 0) return;
            try {
                Object removed = extract.invoke(handler, slot, amount, simulate);
                ItemStack bukkit = (ItemStack) asBukkitCopy.invoke(null, removed);
                if (empty(bukkit) || !bukkit.isSimilar(expectedItem)
                        || bukkit.getAmount() != amount) {
                    throw new IllegalStateException("NeoForge handler refused extraction from slot " + slot);
                }
            } catch (ReflectiveOperationException exception) {
                throw failure("Unable to extract from NeoForge item handler", exception);
            }
        }

        /**
         * The whole amount must be accepted; any remainder returned by the handler fails the step.
         */
        private void insertExact(int slot, ItemStack source, int amount, boolean simulate) {
            if (amount <= 0) return;
            // The clone carries the requested amount, so the caller's stack is left unchanged.
            ItemStack insertion = source.clone();
            insertion.setAmount(amount);
            try {
                Object remainder = insert.invoke(handler, slot,
                        asNmsCopy.invoke(null, insertion), simulate);
                ItemStack bukkit = (ItemStack) asBukkitCopy.invoke(null, remainder);
                if (!empty(bukkit)) {
                    throw new IllegalStateException("NeoForge handler refused insertion into slot " + slot);
                }
            } catch (ReflectiveOperationException exception) {
                throw failure("Unable to insert into NeoForge item handler", exception);
            }
        }

        private boolean itemValid(int slot, ItemStack item) {
            try {
                return (Boolean) valid.invoke(handler, slot,
                        asNmsCopy.invoke(null, item.clone()));
            } catch (ReflectiveOperationException exception) {
                throw failure("Unable to validate NeoForge item handler slot", exception);
            }
        }

        private int getSlotLimit(int slot) {
            try {
                return (Integer) slotLimit.invoke(handler, slot);
            } catch (ReflectiveOperationException exception) {
                throw failure("Unable to read NeoForge item handler slot limit", exception);
            }
        }

        /**
         * Uses the exception thrown inside the invoked method as the cause, rather than the
         * reflection wrapper.
         */
        private static RuntimeException failure(String message, ReflectiveOperationException exception) {
            Throwable cause = exception instanceof InvocationTargetException invocation
                    && invocation.getCause() != null ? invocation.getCause() : exception;
            return new IllegalStateException(message, cause);
        }

        private static boolean sameContents(ItemStack[] left, ItemStack[] right) {
            if (left.length != right.length) return false;
            for (int slot = 0; slot < left.length; slot++) {
                if (!same(left[slot], right[slot])) return false;
            }
            return true;
        }

        /**
         * Two empty stacks are equal whatever form they take; otherwise both the amount and
         * isSimilar must match.
         */
        private static boolean same(ItemStack left, ItemStack right) {
            if (empty(left) || empty(right)) return empty(left) && empty(right);
            return left.getAmount() == right.getAmount() && left.isSimilar(right);
        }

        private static boolean empty(ItemStack item) {
            return item == null || item.getType().isAir() || item.getAmount() <= 0;
        }

        /**
         * Turns empties into null and clones the rest, so later changes to the source do not reach
         * the copy.
         */
        private static ItemStack[] cloneItems(ItemStack[] source) {
            ItemStack[] result = new ItemStack[source.length];
            for (int index = 0; index < source.length; index++) {
                result[index] = empty(source[index]) ? null : source[index].clone();
            }
            return result;
        }
    }
}
