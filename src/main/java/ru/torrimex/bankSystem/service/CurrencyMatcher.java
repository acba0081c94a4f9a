/*
 * Holds the configured currency items, keyed by normalized namespaced id with a display name. It
 * matches stacks against them by material key only, so item meta plays no part. load must run to
 * fill or refresh the table from currency-items.
 */
package ru.torrimex.bankSystem.service;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

import ru.torrimex.bankSystem.util.InventoryUtil;

public final class CurrencyMatcher {
    private final JavaPlugin plugin;
    private final Map<String, String> names = new LinkedHashMap<>();

    public CurrencyMatcher(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // Rows without item-id are skipped, and a later row with the same id overwrites the
        // earlier name.
        names.clear();
        for (Map<?, ?> row : plugin.getConfig().getMapList("currency-items")) {
            Object itemId = row.get("item-id");
            if (itemId == null) continue;
            String id = normalize(itemId.toString());
            Object displayName = row.get("display-name");
            // A row without a display-name uses its id as the name.
            names.put(id, displayName == null ? id : displayName.toString());
        }
    }

    public boolean isCurrency(ItemStack item) {
        return !InventoryUtil.empty(item) && names.containsKey(id(item));
    }

    public String id(ItemStack item) {
        return InventoryUtil.empty(item) ? null : item.getType().getKey().toString();
    }

    public Optional<String> singleId() {
        // This is present only when exactly one currency is configured.
        return names.size() == 1 ? Optional.of(names.keySet().iterator().next()) : Optional.empty();
    }

    public String displayName(String id) {
        // Unknown ids fall back to the id as given.
        return names.getOrDefault(normalize(id), id);
    }

    static String normalize(String id) {
        // Example: " Gold_Ingot " becomes minecraft:gold_ingot; ids that already contain a colon
        // keep their namespace.
        String normalized = id.trim().toLowerCase(Locale.ROOT);
        return normalized.contains(":") ? normalized : "minecraft:" + normalized;
    }
}
