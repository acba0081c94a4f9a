// Stand-in host: a player (inventory, open view and cursor, clicks, permissions, what they are told).
package standin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.Permission;

import net.md_5.bungee.api.chat.BaseComponent;
import standin.world.StandInEntity;
import standin.world.StandInWorld;

public final class StandInPlayer extends StandInEntity implements Player {
    private final StandInServer server;
    private final UUID id;
    private final String name;
    private final Own inventory = new Own();
    private final InventoryView crafting;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private InventoryView view;
    private boolean online;
    private boolean op;
    private boolean sneaking;

    StandInPlayer(StandInServer server, UUID id, String name, Location location) {
        super((StandInWorld) location.getWorld(), EntityType.PLAYER, location);
        this.server = server;
        this.id = id;
        this.name = name;
        this.crafting = new InventoryView(new StandInInventory(this, 5, "Crafting"), inventory, this, "Crafting");
    }

    void online(boolean online, boolean op) {
        this.online = online;
        this.op = op;
    }

    public boolean isOp() {
        return op;
    }

    public void setPermission(String node, boolean value) {
        permissions.put(node.toLowerCase(Locale.ROOT), value);
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPermission(String node) {
        String key = node.toLowerCase(Locale.ROOT);
        if (permissions.containsKey(key)) {
            return permissions.get(key);
        }
        Permission registered = server.getPluginManager().getPermission(key);
        return registered == null ? op : registered.getDefault().getValue(op);
    }

    @Override
    public void sendMessage(String message) {
        if (online) {
            server.print("[" + name + "] " + message);
        }
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent... components) {
                // Colours, formatting and click or hover actions are dropped and only the plain
                // text is printed, unlike Bukkit, which sends the whole component to the client.
                StandInPlayer.this.sendMessage(BaseComponent.toPlainText(components));
            }
        };
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        // Prints a line naming the sound instead of playing it; the location, volume and pitch are
        // ignored here.
        sendMessage("sound " + sound);
    }

    @Override
    public void sendBlockChange(Location location, BlockData block) {
        // Only prints what the player would see, whereas Bukkit sends the fake block to the
        // client.
        sendMessage("sees " + block.getMaterial() + " at " + location.getBlockX() + " " + location.getBlockY()
                + " " + location.getBlockZ());
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    @Override
    public void setSneaking(boolean sneak) {
        sneaking = sneak;
    }

    @Override
    public boolean teleport(Location location) {
        Location from = getLocation();
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, from, location.clone());
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        super.teleport(location);
        if (from.getWorld() != location.getWorld()) {
            server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from.getWorld()));
        }
        server.keepChunksLoaded();
        return true;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView getOpenInventory() {
        return view == null ? crafting : view;
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        view = new InventoryView(top, inventory, this, top instanceof StandInInventory own ? own.getTitle() : "");
        return view;
    }

    @Override
    public void closeInventory() {
        InventoryView closing = view;
        if (closing == null) {
            return;
        }
        view = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        if (closing.getCursor() != null) {
            give(closing.getCursor());
            closing.setCursor(null);
        }
    }

    public void give(ItemStack item) {
        for (ItemStack leftover : inventory.addItem(item).values()) {
            getWorld().dropItemNaturally(getLocation(), leftover);
        }
    }

    public void click(int rawSlot, ClickType click) {
        InventoryView open = getOpenInventory();
        InventoryClickEvent event = new InventoryClickEvent(open, rawSlot, click);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || getOpenInventory() != open) {
            return;
        }
        ItemStack slot = StandInInventory.empty(open.getItem(rawSlot)) ? null : open.getItem(rawSlot).clone();
        ItemStack cursor = open.getCursor();
        if (click == ClickType.SHIFT_LEFT) {
            if (slot != null) {
                Inventory target = rawSlot < open.getTopInventory().getSize() ? open.getBottomInventory() : open.getTopInventory();
                open.setItem(rawSlot, target.addItem(slot).get(0));
            }
            return;
        }
        int max = slot == null ? 0 : Math.min(open.getInventory(rawSlot).getMaxStackSize(), slot.getMaxStackSize());
        boolean right = click == ClickType.RIGHT;
        if (cursor == null) {
            if (slot != null) {
                int taken = right ? (slot.getAmount() + 1) / 2 : slot.getAmount();
                open.setCursor(amount(slot, taken));
                open.setItem(rawSlot, amount(slot, slot.getAmount() - taken));
            }
        } else if (slot == null) {
            int put = right ? 1 : cursor.getAmount();
            open.setItem(rawSlot, amount(cursor, put));
            open.setCursor(amount(cursor, cursor.getAmount() - put));
        } else if (slot.isSimilar(cursor)) {
            int put = Math.min(right ? 1 : cursor.getAmount(), max - slot.getAmount());
            open.setItem(rawSlot, amount(slot, slot.getAmount() + Math.max(0, put)));
            open.setCursor(amount(cursor, cursor.getAmount() - Math.max(0, put)));
        } else {
            open.setItem(rawSlot, cursor);
            open.setCursor(slot);
        }
    }

    private static ItemStack amount(ItemStack item, int amount) {
        ItemStack copy = item.clone();
        copy.setAmount(amount);
        return amount > 0 ? copy : null;
    }

    private final class Own extends StandInInventory implements PlayerInventory {
        private int held;

        Own() {
            // Holds 36 slots, so there are no armour or off-hand slots, whereas a Bukkit
            // PlayerInventory has 41 and getContents includes them.
            super(StandInPlayer.this, 36, "Inventory");
        }

        @Override
        public ItemStack getItemInMainHand() {
            ItemStack item = getItem(held);
            return item == null ? new ItemStack(Material.AIR) : item;
        }

        @Override
        public int getHeldItemSlot() {
            return held;
        }

        @Override
        public void setHeldItemSlot(int slot) {
            if (slot < 0 || slot > 8) {
                throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
            }
            held = slot;
        }
    }
}
