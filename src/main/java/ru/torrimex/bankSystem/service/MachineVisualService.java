/*
 * Builds and keeps up the world entities that make up a bank machine standing on a barrel block:
 * an interaction hitbox, an item display model, an optional text label and an optional invisible
 * slime for collision. Every component entity and the barrel's tile state carry the machine id and
 * type in persistent data, and entities also carry a role tag, so ensure can find and reuse the
 * components near a barrel and identify can map an entity or block back to a machine reference.
 * Barrels can be sent to clients as barriers, and hiddenBases records those locations so
 * refreshes, removal and showAllBases can resend or undo the fake block. Entity settings come from
 * the plugin config under the machine type's config key, with per-type defaults.
 */
package ru.torrimex.bankSystem.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Barrel;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.TileState;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import ru.torrimex.bankSystem.model.MachineReference;
import ru.torrimex.bankSystem.model.MachineType;
import ru.torrimex.bankSystem.model.VaultLocation;

public final class MachineVisualService {
    /**
     * Role values stored under roleKey; ensure keeps at most one entity per role and removes any
     * other tagged component of the same machine.
     */
    private static final String ROLE_INTERACTION = "interaction";
    private static final String ROLE_MODEL = "model";
    private static final String ROLE_LABEL = "label";
    private static final String ROLE_COLLISION = "collision";

    private final JavaPlugin plugin;
    private final MessageService messages;
    private final NamespacedKey idKey;
    private final NamespacedKey typeKey;
    private final NamespacedKey roleKey;
    /**
     * Keyed by VaultLocation.asKey(), holding each base that clients are being shown as a barrier;
     * entries are added or dropped in rememberAndHideBase, remove and showAllBases.
     */
    private final Map<String, VaultLocation> hiddenBases = new LinkedHashMap<>();

    /**
     * The keys are namespaced by the plugin, so renaming them leaves data already written on
     * existing entities and blocks unreadable by identify.
     */
    public MachineVisualService(JavaPlugin plugin, MessageService messages) {
        this.plugin = plugin;
        this.messages = messages;
        this.idKey = new NamespacedKey(plugin, "machine_id");
        this.typeKey = new NamespacedKey(plugin, "machine_type");
        this.roleKey = new NamespacedKey(plugin, "machine_role");
    }

    /**
     * Returns the interaction entity's UUID, or null when the location has no world or the block
     * is not a barrel. Components found near the barrel with this id and type are reused, and
     * missing ones are spawned, so calling it again for the same machine does not duplicate
     * entities.
     */
    public UUID ensure(UUID id, MachineType type, VaultLocation stored, BlockFace facing) {
        Location blockLocation = stored.toLocation();
        if (blockLocation == null || blockLocation.getWorld() == null) return null;

        // Loading the chunk first lets getNearbyEntities see components saved there; otherwise
        // they would be missed and fresh copies spawned.
        blockLocation.getChunk().load();
        Block block = blockLocation.getBlock();
        if (block.getType() != Material.BARREL) return null;
        orient(block, facing);
        markBlock(block, id, type);
        // Center of the block's bottom face: a barrel at (10, 64, -3) gives (10.5, 64, -2.5).
        Location center = blockLocation.clone().add(0.5, 0.0, 0.5);

        Interaction interaction = null;
        ItemDisplay model = null;
        TextDisplay label = null;
        Slime collision = null;
        boolean labelEnabled = plugin.getConfig().getBoolean(type.configKey() + ".label.enabled", true);
        // Cash registers never get a collision slime, whatever the config says.
        boolean collisionEnabled = type != MachineType.CASH_REGISTER
                && plugin.getConfig().getBoolean(type.configKey() + ".collision.enabled", true);

        // Reuse one entity per role; duplicates and disabled components are removed
        for (Entity entity : componentsNear(center, id, type)) {
            String role = entity.getPersistentDataContainer().get(roleKey, PersistentDataType.STRING);
            // The null checks keep the first entity found per role; a second one with the same
            // role, or a label or slime whose component is disabled, falls through to removal.
            if (ROLE_INTERACTION.equals(role) && entity instanceof Interaction candidate && interaction == null) {
                interaction = candidate;
            } else if (ROLE_MODEL.equals(role) && entity instanceof ItemDisplay candidate && model == null) {
                model = candidate;
            } else if (labelEnabled && ROLE_LABEL.equals(role) && entity instanceof TextDisplay candidate && label == null) {
                label = candidate;
            } else if (collisionEnabled && ROLE_COLLISION.equals(role) && entity instanceof Slime candidate && collision == null) {
                collision = candidate;
            } else {
                entity.remove();
            }
        }

        if (interaction == null) {
            // New entities spawn at the block center; the decorate methods below teleport them to
            // their final positions.
            interaction = (Interaction) center.getWorld().spawnEntity(center, EntityType.INTERACTION);
        }
        if (model == null) {
            model = (ItemDisplay) center.getWorld().spawnEntity(center, EntityType.ITEM_DISPLAY);
        }
        if (labelEnabled && label == null) {
            label = (TextDisplay) center.getWorld().spawnEntity(center, EntityType.TEXT_DISPLAY);
        }
        if (collisionEnabled && collision == null) {
            collision = center.getWorld().spawn(center, Slime.class);
        }

        Location footprintCenter = footprintCenter(center, type, facing);
        decorateInteraction(interaction, id, type, footprintCenter);
        decorateModel(model, id, type, footprintCenter, facing);
        if (label != null) decorateLabel(label, id, type, footprintCenter);
        if (collision != null) decorateCollision(collision, id, type, footprintCenter);
        // Runs after the entities are placed; when base hiding is turned off it only drops the
        // stored entry.
        rememberAndHideBase(stored);
        return interaction.getUniqueId();
    }

    /**
     * Resends the real block to players before removing entities. The block marker is cleared only
     * if it still names this id and type, so a barrel already marked for another machine keeps its
     * data.
     */
    public void remove(UUID id, MachineType type, VaultLocation stored) {
        Location location = stored.toLocation();
        if (location == null || location.getWorld() == null) return;

        hiddenBases.remove(stored.asKey());
        showBaseToOnlinePlayers(location.getBlock());
        location.getChunk().load();
        for (Entity entity : componentsNear(location.clone().add(0.5, 0.0, 0.5), id, type)) {
            entity.remove();
        }
        Block block = location.getBlock();
        identify(block)
                .filter(ref -> ref.id().equals(id) && ref.type() == type)
                .ifPresent(ref -> clearBlockMarker(block));
    }

    /**
     * Empty when either key is absent, the id is not a valid UUID, or the type does not parse.
     */
    public Optional<MachineReference> identify(Entity entity) {
        return reference(
                entity.getPersistentDataContainer().get(idKey, PersistentDataType.STRING),
                entity.getPersistentDataContainer().get(typeKey, PersistentDataType.STRING)
        );
    }

    public Optional<MachineReference> identify(Block block) {
        // Blocks without a tile state cannot hold persistent data and so never map to a machine.
        if (!(block.getState() instanceof TileState state)) return Optional.empty();
        return reference(
                state.getPersistentDataContainer().get(idKey, PersistentDataType.STRING),
                state.getPersistentDataContainer().get(typeKey, PersistentDataType.STRING)
        );
    }

    /**
     * True only for the interaction role; isInteractionTarget below also accepts the collision
     * slime.
     */
    public boolean isInteraction(Entity entity) {
        return identify(entity).isPresent()
                && ROLE_INTERACTION.equals(
                entity.getPersistentDataContainer().get(roleKey, PersistentDataType.STRING)
        );
    }

    public boolean isInteractionTarget(Entity entity) {
        if (identify(entity).isEmpty()) return false;
        String role = entity.getPersistentDataContainer().get(roleKey, PersistentDataType.STRING);
        return ROLE_INTERACTION.equals(role) || ROLE_COLLISION.equals(role);
    }

    /**
     * Removes the entity only when it carries a valid machine reference that exists rejects;
     * entities with no reference are left alone.
     */
    public void removeOrphan(Entity entity, Predicate<MachineReference> exists) {
        identify(entity)
                .filter(ref -> !exists.test(ref))
                .ifPresent(ref -> entity.remove());
    }

    public void refreshHiddenBases(Player player) {
        if (!hideBases()) return;
        // One chunk beyond the server view distance and at least 2: a view distance of 10 gives a
        // radius of 11 chunks.
        int viewDistance = Math.max(2, plugin.getServer().getViewDistance() + 1);
        for (VaultLocation stored : hiddenBases.values()) {
            Location location = stored.toLocation();
            if (location == null || location.getWorld() == null
                    || !location.getWorld().equals(player.getWorld())) {
                continue;
            }
            // The arithmetic shift floors toward negative infinity, so block x -3 gives chunk -1,
            // matching the chunk index.
            int chunkX = location.getBlockX() >> 4;
            int chunkZ = location.getBlockZ() >> 4;
            int playerChunkX = player.getLocation().getChunk().getX();
            int playerChunkZ = player.getLocation().getChunk().getZ();
            // Square check on chunk distance: a base 11 chunks away on both axes still gets the
            // barrier at radius 11.
            if (Math.abs(chunkX - playerChunkX) <= viewDistance
                    && Math.abs(chunkZ - playerChunkZ) <= viewDistance) {
                player.sendBlockChange(location, Material.BARRIER.createBlockData());
            }
        }
    }

    /**
     * Unlike refreshHiddenBases there is no distance check; any online player in the same world
     * gets the barrier.
     */
    public void refreshHiddenBase(Player player, VaultLocation stored) {
        if (!hideBases() || player == null || !player.isOnline()) return;
        Location location = stored.toLocation();
        if (location == null || location.getWorld() == null
                || !location.getWorld().equals(player.getWorld())) {
            return;
        }
        player.sendBlockChange(location, Material.BARRIER.createBlockData());
    }

    /**
     * After this the map is empty, so refresh calls send nothing until ensure hides a base again.
     */
    public void showAllBases() {
        for (VaultLocation stored : hiddenBases.values()) {
            Location location = stored.toLocation();
            if (location != null && location.getWorld() != null) {
                showBaseToOnlinePlayers(location.getBlock());
            }
        }
        hiddenBases.clear();
    }

    /**
     * getState returns a snapshot, so update(true) is needed to write the id and type back to the
     * world block.
     */
    public void markBlock(Block block, UUID id, MachineType type) {
        if (!(block.getState() instanceof TileState state)) return;
        state.getPersistentDataContainer().set(idKey, PersistentDataType.STRING, id.toString());
        state.getPersistentDataContainer().set(typeKey, PersistentDataType.STRING, type.name());
        state.update(true);
    }

    private void clearBlockMarker(Block block) {
        if (!(block.getState() instanceof TileState state)) return;
        state.getPersistentDataContainer().remove(idKey);
        state.getPersistentDataContainer().remove(typeKey);
        state.update(true);
    }

    // Base barrels are shown to clients as barriers; the real block stays a barrel
    private void rememberAndHideBase(VaultLocation stored) {
        // With hiding disabled the entry is dropped so later refreshes stop sending a barrier for
        // this base.
        if (!hideBases()) {
            hiddenBases.remove(stored.asKey());
            return;
        }
        hiddenBases.put(stored.asKey(), stored);
        Location location = stored.toLocation();
        if (location == null || location.getWorld() == null) return;
        // Only players already in that world get the barrier here; others receive it through the
        // refresh methods.
        for (Player player : location.getWorld().getPlayers()) {
            player.sendBlockChange(location, Material.BARRIER.createBlockData());
        }
    }

    private void showBaseToOnlinePlayers(Block block) {
        for (Player player : block.getWorld().getPlayers()) {
            // Sends the block's current data, which puts the barrel back on the client.
            player.sendBlockChange(block.getLocation(), block.getBlockData());
        }
    }

    private boolean hideBases() {
        // Hiding is on unless machine-base.hide-barrels is set to false.
        return plugin.getConfig().getBoolean("machine-base.hide-barrels", true);
    }

    private void orient(Block block, BlockFace facing) {
        // Skipped when the block is not a barrel or its data has no facing; otherwise the new
        // facing is written back with a forced update.
        if (!(block.getState() instanceof Barrel barrel)
                || !(barrel.getBlockData() instanceof Directional data)) {
            return;
        }
        data.setFacing(facing);
        barrel.setBlockData(data);
        barrel.update(true);
    }

    private List<Entity> componentsNear(Location center, UUID id, MachineType type) {
        List<Entity> result = new ArrayList<>();
        // Searches 4 blocks each way from the center, so a component moved farther off by config
        // offsets is neither reused nor removed.
        for (Entity entity : center.getWorld().getNearbyEntities(center, 4.0, 4.0, 4.0)) {
            identify(entity)
                    .filter(ref -> ref.id().equals(id) && ref.type() == type)
                    .ifPresent(ref -> result.add(entity));
        }
        return result;
    }

    private void decorateInteraction(Interaction entity, UUID id, MachineType type, Location center) {
        decorate(entity, id, type, ROLE_INTERACTION, center);
        // Defaults are 2 by 2 for vending machines and 1 wide by 1.2 tall for other types, unless
        // the config overrides them.
        entity.setInteractionWidth(configFloat(type, "hitbox.width", type == MachineType.VENDING ? 2.0f : 1.0f));
        entity.setInteractionHeight(configFloat(type, "hitbox.height", type == MachineType.VENDING ? 2.0f : 1.2f));
        entity.setResponsive(true);
    }

    private void decorateModel(ItemDisplay entity, UUID id, MachineType type, Location center, BlockFace facing) {
        // The entity sits one block above the footprint center and the translation uses offsetY -
        // 1, so the model renders offset-y above the base: the default 1.0 gives a translation of
        // 0, and 1.5 gives 0.5.
        decorate(entity, id, type, ROLE_MODEL, center.clone().add(0, 1, 0));
        String base = type.configKey() + ".model.";
        float scale = configFloat(type, "model.scale", 1.0f);
        // scale-y falls back to scale, so one scale value scales the model evenly.
        float scaleY = configFloat(type, "model.scale-y", scale);
        // Config rotation plus facing, in degrees: rotation-y 0 with facing EAST gives -90,
        // converted to radians for the quaternion.
        float rotation = configFloat(type, "model.rotation-y", 0.0f) + facingRotation(facing);
        float offsetY = configFloat(type, "model.offset-y", 1.0f);
        entity.setItemStack(modelItem(type));
        entity.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
        entity.setTransformation(new Transformation(
                new Vector3f(
                        configFloat(type, "model.offset-x", 0.0f),
                        offsetY - 1.0f,
                        configFloat(type, "model.offset-z", 0.0f)
                ),
                new Quaternionf().rotateY((float) Math.toRadians(rotation)),
                new Vector3f(scale, scaleY, scale),
                new Quaternionf()
        ));
        entity.setBillboard(Display.Billboard.FIXED);
        entity.setViewRange((float) plugin.getConfig().getDouble(base + "view-range", 1.0));
        // Display width and height come straight from the config, defaulting to 2 and 3.
        entity.setDisplayWidth((float) plugin.getConfig().getDouble(base + "display-width", 2.0));
        entity.setDisplayHeight((float) plugin.getConfig().getDouble(base + "display-height", 3.0));
    }

    private void decorateCollision(Slime entity, UUID id, MachineType type, Location center) {
        // The slime is raised by collision.offset-y, defaulting to 1.0 for ATMs and 0.0 for other
        // types.
        Location location = center.clone().add(0, plugin.getConfig().getDouble(
                type.configKey() + ".collision.offset-y",
                type == MachineType.ATM ? 1.0 : 0.0
        ), 0);
        decorate(entity, id, type, ROLE_COLLISION, location);
        // Size is at least 1; the defaults are 2 for ATMs and 4 otherwise, which here means
        // vending machines, since cash registers get no slime.
        entity.setSize(Math.max(1, plugin.getConfig().getInt(type.configKey() + ".collision.slime-size", type == MachineType.ATM ? 2 : 4)));
        entity.setAI(false);
        entity.setCollidable(true);
        entity.setRemoveWhenFarAway(false);
        // Duration -1 is the API's infinite duration; the false flags hide the effect's particles
        // and icon.
        entity.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, -1, 0, false, false, false));
    }

    private void decorateLabel(TextDisplay entity, UUID id, MachineType type, Location center) {
        String base = type.configKey() + ".label.";
        // The label floats 2.35 blocks above the footprint center unless label.offset-y is set.
        Location location = center.clone().add(0, plugin.getConfig().getDouble(base + "offset-y", 2.35), 0);
        decorate(entity, id, type, ROLE_LABEL, location);
        // Text is the configured machine name passed through MessageService.color, falling back to
        // the enum name.
        entity.setText(messages.color(plugin.getConfig().getString(type.configKey() + ".name", type.name())));
        entity.setBillboard(Display.Billboard.CENTER);
        entity.setAlignment(TextDisplay.TextAlignment.CENTER);
        entity.setShadowed(plugin.getConfig().getBoolean(base + "shadowed", true));
        entity.setSeeThrough(plugin.getConfig().getBoolean(base + "see-through", false));
        entity.setDefaultBackground(false);
        // All-zero ARGB leaves the label with a fully transparent background.
        entity.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
        entity.setViewRange((float) plugin.getConfig().getDouble(base + "view-range", 1.0));
    }

    private void decorate(Entity entity, UUID id, MachineType type, String role, Location location) {
        // Writes the tags first so the entity is identifiable even before it is moved; persistence
        // keeps the component saved with its chunk, so ensure can reuse it later.
        entity.getPersistentDataContainer().set(idKey, PersistentDataType.STRING, id.toString());
        entity.getPersistentDataContainer().set(typeKey, PersistentDataType.STRING, type.name());
        entity.getPersistentDataContainer().set(roleKey, PersistentDataType.STRING, role);
        entity.teleport(location);
        entity.setGravity(false);
        entity.setInvulnerable(true);
        entity.setPersistent(true);
        entity.setSilent(true);
    }

    private ItemStack modelItem(MachineType type) {
        String base = type.configKey() + ".model.";
        // An unknown or non-item material in the config falls back to paper.
        Material material = Material.matchMaterial(plugin.getConfig().getString(base + "material", "minecraft:paper"));
        if (material == null || !material.isItem()) material = Material.PAPER;
        ItemStack item = new ItemStack(material);
        int customModelData = plugin.getConfig().getInt(base + "custom-model-data", defaultModelData(type));
        // A negative custom-model-data in the config leaves the item without model data.
        if (customModelData >= 0) {
            ItemMeta meta = item.getItemMeta();
            meta.setCustomModelData(customModelData);
            item.setItemMeta(meta);
        }
        return item;
    }

    private Optional<MachineReference> reference(String id, String type) {
        try {
            // Any IllegalArgumentException from parsing, including a malformed UUID string, yields
            // empty instead of propagating.
            MachineType parsed = MachineType.parse(type);
            return id == null || parsed == null
                    ? Optional.empty()
                    : Optional.of(new MachineReference(UUID.fromString(id), parsed));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    private float configFloat(MachineType type, String key, float fallback) {
        // Reads "<configKey>.<key>"; NaN or infinite values fall back to the given default.
        double value = plugin.getConfig().getDouble(type.configKey() + "." + key, fallback);
        return Double.isFinite(value) ? (float) value : fallback;
    }

    private float facingRotation(BlockFace face) {
        // Degrees added to the model's rotation; NORTH and any non-horizontal face give 0.
        return switch (face) {
            case EAST -> -90.0f;
            case SOUTH -> 180.0f;
            case WEST -> 90.0f;
            default -> 0.0f;
        };
    }

    // Vending machines span two blocks, so their center is shifted to the right of the facing
    Location footprintCenter(Location baseCenter, MachineType type, BlockFace facing) {
        if (type != MachineType.VENDING) return baseCenter;
        double right = plugin.getConfig().getDouble("vending.footprint.offset-right", 0.5);
        if (!Double.isFinite(right)) right = 0.5;
        return switch (facing) {
            case EAST -> baseCenter.clone().add(0, 0, -right);
            case SOUTH -> baseCenter.clone().add(right, 0, 0);
            case WEST -> baseCenter.clone().add(0, 0, right);
            case NORTH -> baseCenter.clone().add(-right, 0, 0);
            default -> baseCenter;
        };
    }

    private int defaultModelData(MachineType type) {
        // The switch expression has no default, so every MachineType constant must be listed here
        // for the code to compile.
        return switch (type) {
            case ATM -> 10001;
            case CASH_REGISTER -> 10003;
            case VENDING -> 10004;
        };
    }
}
