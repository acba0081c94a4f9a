/*
 * Static helpers for Bukkit item stacks that share one emptiness rule: null, air or non-positive
 * amounts are skipped everywhere. canAddAll tests whether a batch fits by working on cloned slots,
 * while the check, collect and remove helpers count stacks under a caller-supplied id function.
 * hasAmounts, collectById and removeById walk storage slots in the same order with the same rule
 * for taking amounts. collectById returns copies of exactly what removeById would take from an
 * unchanged inventory. giveOrDrop hands items to a player and drops whatever does not fit at their
 * location.
 */
package ru.torrimex.bankSystem.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class InventoryUtil {
    private InventoryUtil() {
    }

    public static List<ItemStack> compact(List<ItemStack> items) {
        List<ItemStack> result = new ArrayList<>();
        for (ItemStack item : items) {
            if (empty(item)) {
                continue;
            }
            result.add(item.clone());
        }
        return result;
    }

    public static boolean empty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    public static boolean canAddAll(Inventory inventory, List<ItemStack> additions) {
        // Only storage contents are simulated, and on clones, so the real inventory is never
        // changed here.
        ItemStack[] simulated = cloneContents(inventory.getStorageContents());
        int inventoryMax = inventory.getMaxStackSize();
        for (ItemStack addition : additions) {
            if (empty(addition)) {
                continue;
            }
            int remaining = addition.getAmount();
            // The cap is the smaller of the two limits, so a 16-item limit wins over an inventory
            // limit of 64.
            int maxStack = Math.min(inventoryMax, addition.getMaxStackSize());
            // Similar partial stacks are topped up first and empty slots are filled afterwards.
            // Adding 70 with a cap of 64, where one similar slot holds 60, moves 4 here, then
            // places 64 and 2 in two empty slots.
            for (int i = 0; i < simulated.length && remaining > 0; i++) {
                ItemStack existing = simulated[i];
                if (!empty(existing) && existing.isSimilar(addition) && existing.getAmount() < maxStack) {
                    int move = Math.min(remaining, maxStack - existing.getAmount());
                    existing.setAmount(existing.getAmount() + move);
                    remaining -= move;
                }
            }
            for (int i = 0; i < simulated.length && remaining > 0; i++) {
                if (empty(simulated[i])) {
                    int move = Math.min(remaining, maxStack);
                    ItemStack placed = addition.clone();
                    placed.setAmount(move);
                    // Placed stacks stay in the shared simulated array, so later additions in the
                    // batch see them as occupied or as partial stacks to top up.
                    simulated[i] = placed;
                    remaining -= move;
                }
            }
            // A single addition that cannot fully fit fails the whole batch.
            if (remaining > 0) {
                return false;
            }
        }
        return true;
    }

    public static Map<String, Integer> amountsById(List<ItemStack> items, Function<ItemStack, String> idFunction) {
        Map<String, Integer> result = new HashMap<>();
        for (ItemStack item : items) {
            if (empty(item)) {
                continue;
            }
            // Stacks that map to the same id have their amounts summed.
            result.merge(idFunction.apply(item), item.getAmount(), Integer::sum);
        }
        return result;
    }

    public static boolean hasAmounts(Inventory inventory, Map<String, Integer> required,
                                     Function<ItemStack, String> idFunction) {
        Map<String, Integer> available = new HashMap<>();
        for (ItemStack item : inventory.getStorageContents()) {
            if (empty(item)) {
                continue;
            }
            String id = idFunction.apply(item);
            if (required.containsKey(id)) {
                available.merge(id, item.getAmount(), Integer::sum);
            }
        }
        for (Map.Entry<String, Integer> entry : required.entrySet()) {
            // A missing id counts as 0, and a required amount of 0 or less always passes.
            if (available.getOrDefault(entry.getKey(), 0) < entry.getValue()) {
                return false;
            }
        }
        return true;
    }

    public static List<ItemStack> collectById(Inventory inventory, Map<String, Integer> required,
                                              Function<ItemStack, String> idFunction) {
        // Working on a copy keeps the caller's map unchanged while the counts drop.
        Map<String, Integer> remaining = new HashMap<>(required);
        List<ItemStack> collected = new ArrayList<>();
        for (ItemStack item : inventory.getStorageContents()) {
            if (empty(item)) {
                continue;
            }
            String id = idFunction.apply(item);
            // Ids that are not required, or are already satisfied, yield 0 and are skipped.
            int needed = remaining.getOrDefault(id, 0);
            if (needed <= 0) {
                continue;
            }
            // If 10 are needed from stacks of 6 and 8, this returns clones of 6 and 4.
            int move = Math.min(needed, item.getAmount());
            ItemStack clone = item.clone();
            clone.setAmount(move);
            collected.add(clone);
            remaining.put(id, needed - move);
        }
        return collected;
    }

    public static void removeById(Inventory inventory, Map<String, Integer> required,
                                  Function<ItemStack, String> idFunction) {
        Map<String, Integer> remaining = new HashMap<>(required);
        ItemStack[] contents = inventory.getStorageContents();
        for (int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            if (empty(item)) {
                continue;
            }
            String id = idFunction.apply(item);
            int needed = remaining.getOrDefault(id, 0);
            if (needed <= 0) {
                continue;
            }
            int move = Math.min(needed, item.getAmount());
            item.setAmount(item.getAmount() - move);
            remaining.put(id, needed - move);
            if (item.getAmount() <= 0) {
                // A fully drained slot is cleared so no zero-amount stack is written back.
                contents[i] = null;
            }
        }
        // The edited array is written back in one call after all slots are processed.
        inventory.setStorageContents(contents);
    }

    public static void giveOrDrop(Player player, List<ItemStack> items) {
        for (ItemStack item : compact(items)) {
            // addItem returns the parts that did not fit, and each of them is dropped at the
            // player's location.
            Map<Integer, ItemStack> leftovers = player.getInventory().addItem(item);
            for (ItemStack leftover : leftovers.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), leftover);
            }
        }
    }

    public static ItemStack[] cloneContents(ItemStack[] contents) {
        ItemStack[] result = new ItemStack[contents.length];
        for (int i = 0; i < contents.length; i++) {
            // The result has the same length, with empty slots turned into null and other stacks
            // cloned.
            result[i] = empty(contents[i]) ? null : contents[i].clone();
        }
        return result;
    }
}
