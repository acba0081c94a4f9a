/*
 * Keeps commission rules in memory, keyed by source and target bank, and mirrors them to
 * commissions.yml in the plugin data folder. load() rebuilds the map from the file and skips
 * invalid rows. Each change made through put, remove or removeByAccount rewrites the whole file
 * through save().
 */
package ru.torrimex.bankSystem.repository;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import ru.torrimex.bankSystem.model.CommissionRule;

public final class CommissionRepository {
    private final JavaPlugin plugin;
    private final Path path;
    /**
     * Putting a key that already exists replaces the rule but keeps its original position in the
     * saved order.
     */
    private final Map<String, CommissionRule> rules = new LinkedHashMap<>();

    public CommissionRepository(JavaPlugin plugin) {
        this.plugin = plugin;
        this.path = plugin.getDataFolder().toPath().resolve("commissions.yml");
    }

    public void load() {
        rules.clear();
        if (!Files.exists(path)) return;
        var yaml = YamlConfiguration.loadConfiguration(path.toFile());
        for (Map<?, ?> raw : yaml.getMapList("rules")) {
            try {
                String source = String.valueOf(raw.get("source-bank"));
                String target = String.valueOf(raw.get("target-bank"));
                // A missing value becomes the text "null" through String.valueOf, so a missing
                // account id or percent fails to parse here and ends up in the catch below.
                UUID account = UUID.fromString(String.valueOf(raw.get("commission-account-id")));
                int percent = Integer.parseInt(String.valueOf(raw.get("percent")));
                // Percent must lie in 1..100 inclusive, and the two banks must differ when case is
                // ignored, so a row with source "A" and target "a" is rejected.
                if (source.isBlank() || target.isBlank() || source.equalsIgnoreCase(target) || percent < 1 || percent > 100) {
                    throw new IllegalArgumentException("invalid values");
                }
                CommissionRule rule = new CommissionRule(source, target, account, percent);
                rules.put(rule.key(), rule);
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("Skipped invalid commission rule in commissions.yml: " + raw);
            }
        }
    }

    public Optional<CommissionRule> find(String source, String target) {
        return Optional.ofNullable(rules.get(key(source, target)));
    }

    public Collection<CommissionRule> all() {
        return List.copyOf(rules.values());
    }

    public void put(CommissionRule rule) {
        rules.put(rule.key(), rule);
        save();
    }

    public boolean remove(String source, String target) {
        boolean removed = rules.remove(key(source, target)) != null;
        if (removed) save();
        return removed;
    }

    public int removeByAccount(UUID accountId) {
        int before = rules.size();
        // The removed count is the drop in map size, and the file is rewritten only if at least
        // one rule was removed.
        rules.values().removeIf(rule -> rule.commissionAccountId().equals(accountId));
        int removed = before - rules.size();
        if (removed > 0) save();
        return removed;
    }

    public void save() {
        var yaml = new YamlConfiguration();
        List<Map<String, Object>> data = new ArrayList<>();
        for (CommissionRule rule : rules.values()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("source-bank", rule.sourceBankId());
            row.put("target-bank", rule.targetBankId());
            row.put("commission-account-id", rule.commissionAccountId().toString());
            row.put("percent", rule.percent());
            data.add(row);
        }
        yaml.set("rules", data);
        try {
            Files.createDirectories(path.getParent());
            // The data is written to a sibling .tmp file and then moved over the target, so a
            // failed write leaves the old file intact. If the atomic move throws IOException, a
            // plain replacing move is tried, and any remaining failure is only logged.
            Path temp = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(temp, yaml.saveToString(), StandardCharsets.UTF_8);
            try {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException exception) {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            plugin.getLogger().severe("Unable to save commissions.yml: " + exception.getMessage());
        }
    }

    /**
     * The key is case-insensitive and uses Locale.ROOT, so ("Alpha", "Beta") gives "alpha->beta"
     * whatever the server locale.
     */
    private String key(String source, String target) {
        return source.toLowerCase(Locale.ROOT) + "->" + target.toLowerCase(Locale.ROOT);
    }
}
