// Stand-in host: the server (worlds, players, plug-ins, scheduler, ticks); prints what players and the console are told.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

import standin.world.StandInWorld;

public final class StandInServer implements Server {
    /**
     * Fixed at two chunks and also used by keepChunksLoaded, whereas a real server returns its
     * configured view distance.
     */
    public static final int VIEW_DISTANCE = 2;
    private final String name = System.getProperty("standin.server", "StandIn");
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager servicesManager = new ServicesManager();
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> players = new LinkedHashMap<>();
    private final StringBuilder output = new StringBuilder();
    private final Logger logger = new Logger("Server", null) {
        @Override
        public void log(LogRecord record) {
            String tag = record.getLevel() == Level.WARNING ? "WARN " : record.getLevel() == Level.SEVERE ? "SEVERE " : "";
            Throwable thrown = record.getThrown();
            print("[" + record.getLoggerName() + "] " + tag + record.getMessage() + (thrown == null ? "" : ": " + thrown));
            if (thrown != null) {
                thrown.printStackTrace();
            }
        }
    };
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    public StandInWorld createWorld(String name) {
        return worlds.computeIfAbsent(name, StandInWorld::new);
    }

    public void print(String line) {
        String text = ChatColor.stripColor(line);
        output.append(text).append('\n');
        System.out.println(text);
    }

    public String takeOutput() {
        String text = output.toString();
        output.setLength(0);
        return text;
    }

    public StandInPlayer join(String name, boolean op) {
        // A name seen before gets its old player object back, whereas a real server builds a new
        // player object at each login.
        StandInPlayer player = findPlayer(name);
        if (player == null) {
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            player = new StandInPlayer(this, id, name, new Location(worlds.values().iterator().next(), 0.5, 64, 0.5, 0f, 0f));
            players.put(id, player);
        }
        player.online(true, op);
        keepChunksLoaded();
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(StandInPlayer player) {
        player.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.online(false, player.isOp());
        keepChunksLoaded();
    }

    public StandInPlayer findPlayer(String name) {
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public void keepChunksLoaded() {
        List<Location> locations = getOnlinePlayers().stream().map(Entity::getLocation).toList();
        for (StandInWorld world : worlds.values()) {
            world.keepLoadedAround(locations, VIEW_DISTANCE);
        }
    }

    public void tick() {
        scheduler.tick();
    }

    public void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = findCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException exception) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + parts[0] + "' in plugin "
                    + command.getPlugin().getName(), exception);
        }
    }

    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = findCommand(parts[0]);
        if (command == null || parts.length == 1) {
            return List.of();
        }
        return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    private PluginCommand findCommand(String label) {
        for (Plugin plugin : pluginManager.getPlugins()) {
            if (plugin instanceof JavaPlugin javaPlugin && javaPlugin.getCommand(label) != null) {
                return javaPlugin.getCommand(label);
            }
        }
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return "1.0-" + name + " (MC: 1.21.4)";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        // Builds a new list on each call, so it does not follow later joins or quits, unlike
        // Bukkit, whose collection is a view backed by the server's state.
        return players.values().stream().filter(StandInPlayer::isOnline).toList();
    }

    @Override
    public Player getPlayer(UUID id) {
        StandInPlayer player = players.get(id);
        return player != null && player.isOnline() ? player : null;
    }

    @Override
    public Player getPlayerExact(String name) {
        StandInPlayer player = findPlayer(name);
        return player != null && player.isOnline() ? player : null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer player = players.get(id);
        return player != null ? player : new UnknownPlayer(id);
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name);
    }

    @Override
    public Entity getEntity(UUID id) {
        List<Entity> entities = new ArrayList<>(getOnlinePlayers());
        worlds.values().forEach(world -> entities.addAll(world.getEntities()));
        return entities.stream().filter(entity -> entity.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (" + size + ")");
        }
        return new StandInInventory(holder, size, title);
    }

    @Override
    public int getViewDistance() {
        return VIEW_DISTANCE;
    }

    private record UnknownPlayer(UUID getUniqueId) implements OfflinePlayer {
        @Override
        public String getName() {
            return null;
        }

        @Override
        public boolean isOnline() {
            return false;
        }
    }
}
