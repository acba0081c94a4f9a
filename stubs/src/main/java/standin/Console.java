// Stand-in host: the start (java -jar console.jar <plugin jar> [server folder]) and the tests' driver; one line, then one tick.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.data.Directional;
import org.bukkit.craftbukkit.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

import standin.world.PersistentData;
import standin.world.StandInWorld;

public final class Console {
    private static final Map<String, String> USAGE = new LinkedHashMap<>();

    static {
        for (String usage : List.of("join <name> [op]", "quit <name>", "perm <name> <node> [false]", "/<command ...>",
                "as <name> /<command ...>", "tab <name> /<partial command>", "give <name> <material> [amount]",
                "hold <name> <hotbar slot>", "inv <name>", "tp <name> <x> <y> <z> [yaw]", "sneak <name> on|off",
                "setblock <x> <y> <z> <material>", "block <x> <y> <z>", "place <name> <x> <y> <z>",
                "break <name> <x> <y> <z>", "use <name> <x> <y> <z>", "useitem <name>", "entities",
                "interact <name> <n>", "hit <name> <n>", "view <name>", "click <name> <raw slot> [right|shift]",
                "close <name>", "chat <name> <text>", "tick [n]", "pursuit", "fine <name> <amount> <reason>",
                "police <name>", "wanted <name>", "hack <name> <rows> <panels> <seconds>", "stop")) {
            USAGE.put(usage.split(" ")[0], "usage: " + usage);
        }
        USAGE.put("modblock", "usage: modblock <x> <y> <z> container|vault <width> <height>, or <material> <amount> to put in");
    }

    private final StandInServer server = new StandInServer();
    private final File serverFolder;
    private final StandInWorld world;
    private PursuitStandIn pursuit;

    public Console(File serverFolder) {
        this.serverFolder = serverFolder;
        Bukkit.setServer(server);
        this.world = server.createWorld("world");
    }

    public void load(File pluginJar) {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] {pluginJar.toURI().toURL()}, Console.class.getClassLoader());
            enable(loader, loader.findResource("plugin.yml"));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public void loadFromClasspath() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        enable(loader, loader.getResource("plugin.yml"));
    }

    private void enable(ClassLoader loader, URL pluginYml) {
        Map<?, ?> description;
        try (InputStream in = pluginYml.openStream()) {
            description = new Yaml().load(in);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")), true, loader)
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot load " + description.get("main"), exception);
        }
        if (description.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((node, values) -> {
                String value = values instanceof Map<?, ?> map ? String.valueOf(map.get("default")) : "op";
                // Any value other than true, false, notop or !op becomes OP, whereas Bukkit
                // accepts more spellings such as isop or notadmin and rejects unknown ones.
                PermissionDefault byDefault = switch (value.toLowerCase().replaceAll("[^a-z!]", "")) {
                    case "true" -> PermissionDefault.TRUE;
                    case "false" -> PermissionDefault.FALSE;
                    case "notop", "!op" -> PermissionDefault.NOT_OP;
                    default -> PermissionDefault.OP;
                };
                server.getPluginManager().addPermission(new Permission(String.valueOf(node), "", byDefault));
            });
        }
        String name = String.valueOf(description.get("name"));
        plugin.init(server, description, new File(serverFolder, "plugins/" + name), loader);
        plugin.getLogger().info("Enabling " + name + " v" + description.get("version"));
        server.getPluginManager().enablePlugin(plugin);
        server.takeOutput();
    }

    public String run(String line) {
        try {
            execute(line.stripLeading());
        } catch (IllegalArgumentException exception) {
            server.print(USAGE.getOrDefault(line.trim().split("\\s+")[0], "verbs: " + String.join(" ", USAGE.keySet())));
        } catch (RuntimeException exception) {
            server.getLogger().log(Level.SEVERE, "Console line failed: " + line, exception);
        }
        server.tick();
        return server.takeOutput();
    }

    public void stop() {
        Plugin[] plugins = server.getPluginManager().getPlugins();
        for (int i = plugins.length - 1; i >= 0; i--) {
            if (plugins[i] instanceof JavaPlugin plugin) {
                plugin.getLogger().info("Disabling " + plugin.getName());
            }
            server.getPluginManager().disablePlugin(plugins[i]);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java -jar server-standin-1.0-console.jar <plugin jar> [server folder]");
            System.exit(2);
        }
        Console console = new Console(new File(args.length > 1 ? args[1] : "server"));
        console.load(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            if (!line.isBlank()) {
                console.run(line);
            }
        }
        console.stop();
    }

    private void execute(String line) {
        if (line.startsWith("/")) {
            server.dispatch(server.getConsoleSender(), line.substring(1));
            return;
        }
        String[] words = line.split("\\s+");
        String verb = words[0];
        int count = words.length;
        if (verb.equals("entities") && count == 1) {
            entities();
        } else if (verb.equals("tick") && count <= 2) {
            int ticks = count == 2 ? Integer.parseInt(words[1]) : 1;
            if (ticks < 1) {
                throw new IllegalArgumentException("ticks");
            }
            for (int i = 1; i < ticks; i++) {
                server.tick();
            }
            server.print("ticked " + ticks);
        } else if (verb.equals("stop") && count == 1) {
            stop();
        } else if (verb.equals("pursuit") && count == 1) {
            if (pursuit == null) {
                pursuit = new PursuitStandIn(server);
            }
            server.print("pursuit registered");
        } else if (verb.equals("setblock") && count == 5) {
            Block block = block(words, 1);
            block.setType(material(words[4]));
            server.print("set " + describe(block));
        } else if (verb.equals("modblock") && (count == 6 || count == 7)) {
            modblock(words);
        } else if (verb.equals("block") && count == 4) {
            showBlock(block(words, 1));
        } else if (verb.equals("join") && (count == 2 || count == 3 && words[2].equals("op"))) {
            StandInPlayer known = server.findPlayer(words[1]);
            if (known != null && known.isOnline()) {
                server.print(known.getName() + " is already online");
                return;
            }
            server.print(words[1] + " joined the game");
            server.join(words[1], count == 3);
        } else if (count >= 2 && server.findPlayer(words[1]) != null && server.findPlayer(words[1]).isOnline()) {
            playerVerb(server.findPlayer(words[1]), verb, words, line);
        } else if (count >= 2 && USAGE.getOrDefault(verb, "").startsWith("usage: " + verb + " <name>")) {
            server.print("no player " + words[1] + " online");
        } else {
            throw new IllegalArgumentException(verb);
        }
    }

    private void playerVerb(StandInPlayer player, String verb, String[] words, String line) {
        String name = player.getName();
        int count = words.length;
        String rest = count > 2 ? line.split("\\s+", 3)[2] : "";
        ItemStack held = player.getInventory().getItemInMainHand();
        if (verb.equals("quit") && count == 2) {
            server.quit(player);
            server.print(name + " left the game");
        } else if (verb.equals("perm") && (count == 3 || count == 4 && words[3].equals("false"))) {
            player.setPermission(words[2], count == 3);
            server.print(name + " " + words[2] + " = " + (count == 3));
        } else if ((verb.equals("as") || verb.equals("tab")) && rest.startsWith("/")) {
            if (verb.equals("as")) {
                server.dispatch(player, rest.substring(1));
            } else {
                List<String> completions = server.tabComplete(player, rest.substring(1));
                server.print("[" + name + "] tab" + (completions.isEmpty() ? "" : " " + String.join(", ", completions)));
            }
        } else if (verb.equals("give") && (count == 3 || count == 4)) {
            ItemStack item = new ItemStack(material(words[2]), count == 4 ? Integer.parseInt(words[3]) : 1);
            player.give(item);
            server.print("gave " + name + " " + describe(item));
        } else if (verb.equals("hold") && count == 3) {
            player.getInventory().setHeldItemSlot(Integer.parseInt(words[2]));
            server.print(name + " holds " + describe(player.getInventory().getItemInMainHand()));
        } else if (verb.equals("inv") && count == 2) {
            server.print(name + " inventory, held slot " + player.getInventory().getHeldItemSlot() + ":");
            slots(player.getInventory(), 0);
        } else if (verb.equals("tp") && (count == 5 || count == 6)) {
            Location to = new Location(player.getWorld(), Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                    Double.parseDouble(words[4]), count == 6 ? Float.parseFloat(words[5]) : player.getLocation().getYaw(), 0f);
            server.print(player.teleport(to) ? name + " at " + to.getX() + " " + to.getY() + " " + to.getZ()
                    + " facing " + player.getFacing() : name + " was not teleported");
        } else if (verb.equals("sneak") && count == 3 && (words[2].equals("on") || words[2].equals("off"))) {
            player.setSneaking(words[2].equals("on"));
            server.print(name + " sneaking " + words[2]);
        } else if (verb.equals("place") && count == 5) {
            place(player, block(words, 2), held);
        } else if (verb.equals("break") && count == 5) {
            Block block = block(words, 2);
            if (block.getType().isAir()) {
                server.print("nothing to break at " + describe(block));
                return;
            }
            BlockBreakEvent event = new BlockBreakEvent(block, player);
            server.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                server.print(name + " could not break " + describe(block));
                return;
            }
            String broken = describe(block);
            if (block.getState() instanceof Container container) {
                for (ItemStack item : container.getInventory().getContents()) {
                    if (item != null) {
                        world.dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), item);
                    }
                }
            }
            // Only a container's contents drop; the block itself yields no item, unlike a survival
            // break on a real server.
            block.setType(Material.AIR);
            server.print(name + " broke " + broken);
        } else if (verb.equals("use") && count == 5) {
            Block block = block(words, 2);
            PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, item(held), block,
                    EquipmentSlot.HAND);
            server.print(name + " uses " + describe(block));
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled() && block.getState() instanceof Container container) {
                player.openInventory(container.getInventory());
            }
        } else if (verb.equals("useitem") && count == 2) {
            server.print(name + " uses " + describe(held));
            server.getPluginManager().callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, item(held), null,
                    EquipmentSlot.HAND));
        } else if ((verb.equals("interact") || verb.equals("hit")) && count == 3) {
            List<Entity> entities = world.entityList();
            int index = Integer.parseInt(words[2]);
            if (index < 1 || index > entities.size()) {
                server.print("no entity " + index);
                return;
            }
            Entity entity = entities.get(index - 1);
            server.print(name + (verb.equals("hit") ? " hits " : " interacts with ") + index + " " + entity.getType());
            // Fires the event with a fixed damage of 1.0 and applies nothing afterwards, unlike a
            // real attack.
            server.getPluginManager().callEvent(verb.equals("hit")
                    ? new EntityDamageByEntityEvent(player, entity, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1.0)
                    : new PlayerInteractEntityEvent(player, entity, EquipmentSlot.HAND));
        } else if (verb.equals("view") && count == 2) {
            InventoryView view = player.getOpenInventory();
            if (view.getTopInventory().getHolder() == player) {
                server.print(name + " has no inventory open");
                return;
            }
            server.print(name + " views \"" + view.getTitle() + "\" (" + view.getTopInventory().getSize() + ")");
            slots(view.getTopInventory(), 0);
            if (view.getCursor() != null) {
                server.print("  cursor " + describe(view.getCursor()));
            }
        } else if (verb.equals("click") && (count == 3 || count == 4 && List.of("right", "shift").contains(words[3]))) {
            ClickType click = count == 3 ? ClickType.LEFT : words[3].equals("right") ? ClickType.RIGHT : ClickType.SHIFT_LEFT;
            int raw = Integer.parseInt(words[2]);
            if (raw < 0 || raw >= player.getOpenInventory().getTopInventory().getSize() + 36) {
                throw new IllegalArgumentException("slot");
            }
            server.print(name + " clicks " + words[2] + (count == 4 ? " " + words[3] : ""));
            player.click(raw, click);
        } else if (verb.equals("close") && count == 2) {
            server.print(name + " closes the inventory");
            player.closeInventory();
        } else if (verb.equals("chat") && count >= 3) {
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, rest);
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled()) {
                // Prints the typed text, not the event's message or format, which a real server
                // would use after listeners change them.
                server.print("<" + name + "> " + rest);
            }
        } else if (verb.equals("hack") && count == 5) {
            server.print(PursuitStandIn.hack(server, player, Integer.parseInt(words[2]), Integer.parseInt(words[3]),
                    Long.parseLong(words[4])) ? "hack started" : "hack refused");
        } else if (List.of("fine", "police", "wanted").contains(verb) && pursuit == null) {
            server.print("no pursuit plug-in: type pursuit");
        } else if (verb.equals("fine") && count >= 4) {
            String id = pursuit.fine(player, Long.parseLong(words[2]), line.split("\\s+", 4)[3]);
            server.print("fine " + id + " for " + name + ": " + words[2]);
        } else if (verb.equals("police") && count == 2) {
            pursuit.police(player);
            server.print(name + " is police");
        } else if (verb.equals("wanted") && count == 2) {
            server.print(name + " has " + pursuit.stars(player) + " wanted stars");
        } else {
            throw new IllegalArgumentException(verb);
        }
    }

    private void place(StandInPlayer player, Block block, ItemStack held) {
        if (held.getType().isAir() || !held.getType().isBlock() || !block.getType().isAir()) {
            server.print(player.getName() + " cannot place " + describe(held) + " at " + describe(block));
            return;
        }
        block.setType(held.getType());
        if (block.getBlockData() instanceof Directional data) {
            data.setFacing(player.getFacing().getOppositeFace());
            block.setBlockData(data);
        }
        // Always names the block below as the one placed against, whereas a real server passes the
        // block the player clicked.
        BlockPlaceEvent event = new BlockPlaceEvent(block, null, world.getBlockAt(block.getLocation().getBlockX(),
                block.getLocation().getBlockY() - 1, block.getLocation().getBlockZ()), held, player, true, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            block.setType(Material.AIR);
            server.print(player.getName() + " could not place " + describe(held));
            return;
        }
        server.print(player.getName() + " placed " + describe(block));
        held.setAmount(held.getAmount() - 1);
        player.getInventory().setItem(player.getInventory().getHeldItemSlot(), held);
    }

    private void entities() {
        List<Entity> entities = world.entityList();
        for (int i = 0; i < entities.size(); i++) {
            Entity entity = entities.get(i);
            Location at = entity.getLocation();
            List<String> tags = new ArrayList<>();
            ((PersistentData) entity.getPersistentDataContainer()).serialize()
                    .forEach((key, value) -> tags.add(key.substring(key.indexOf(':') + 1) + "=" + value));
            server.print((i + 1) + " " + entity.getType() + " " + at.getX() + " " + at.getY() + " " + at.getZ()
                    + (world.isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4) ? "" : " (unloaded)")
                    + (entity instanceof Item item ? " " + describe(item.getItemStack()) : "")
                    + (tags.isEmpty() ? "" : " " + String.join(" ", tags)));
        }
        server.print(entities.size() + " entities");
    }

    private void modblock(String[] words) {
        BlockPos pos = new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
        if (words.length == 7 && List.of("container", "vault").contains(words[4])) {
            int width = Integer.parseInt(words[5]), height = Integer.parseInt(words[6]);
            if (width < 1 || height < 1) {
                throw new IllegalArgumentException("size");
            }
            if (words[4].equals("vault")) {
                world.getHandle().vault(pos, width, height);
            } else {
                world.getHandle().container(pos, width * height);
            }
            server.print("placed modded " + words[4] + " at " + pos);
            return;
        }
        IItemHandler handler = world.getHandle().getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
        if (words.length != 6 || Integer.parseInt(words[5]) < 1) {
            throw new IllegalArgumentException("modblock");
        }
        if (handler == null) {
            server.print("no modded block at " + pos);
            return;
        }
        net.minecraft.world.item.ItemStack rest = CraftItemStack.asNMSCopy(new ItemStack(material(words[4]), Integer.parseInt(words[5])));
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            rest = handler.insertItem(slot, rest, false);
        }
        server.print("put " + words[5] + " " + words[4] + " in " + pos + (rest.isEmpty() ? "" : ", " + rest.getCount() + " did not fit"));
    }

    private void showBlock(Block block) {
        BlockPos pos = new BlockPos(block.getLocation().getBlockX(), block.getLocation().getBlockY(), block.getLocation().getBlockZ());
        IItemHandler modded = world.getHandle().getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
        if (modded != null) {
            server.print((world.getHandle().getBlockEntity(pos) instanceof ItemVaultBlockEntity vault
                    ? "Create item vault at " + pos + ", controller " + vault.getController() : "modded container at " + pos)
                    + ", " + modded.getSlots() + " slots");
            for (int slot = 0; slot < modded.getSlots(); slot++) {
                if (!modded.getStackInSlot(slot).isEmpty()) {
                    server.print("  " + slot + " " + describe(CraftItemStack.asBukkitCopy(modded.getStackInSlot(slot))));
                }
            }
            return;
        }
        server.print(describe(block) + (block.getBlockData() instanceof Directional data ? " facing " + data.getFacing() : ""));
        if (block.getState() instanceof Container container) {
            slots(container.getInventory(), 0);
        }
    }

    private void slots(Inventory inventory, int first) {
        for (int slot = first; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) {
                server.print("  " + slot + " " + describe(inventory.getItem(slot)));
            }
        }
    }

    private Block block(String[] words, int first) {
        return world.getBlockAt(Integer.parseInt(words[first]), Integer.parseInt(words[first + 1]),
                Integer.parseInt(words[first + 2]));
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("unknown material " + name);
        }
        return material;
    }

    private static ItemStack item(ItemStack held) {
        return held.getType().isAir() ? null : held;
    }

    private static String describe(Block block) {
        return block.getType() + " at " + block.getLocation().getBlockX() + " " + block.getLocation().getBlockY() + " "
                + block.getLocation().getBlockZ();
    }

    private static String describe(ItemStack item) {
        return item.getType().isAir() ? "nothing"
                : item.getType() + " x" + item.getAmount() + (item.hasItemMeta() ? item.getItemMeta() : "");
    }
}
