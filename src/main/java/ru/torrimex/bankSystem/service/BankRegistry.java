/*
 * Loads bank definitions from the config's banks section into an ordered map keyed by lowercased
 * id and registers one banker permission per bank with the server's plugin manager. Only
 * permissions this class created are tracked, so a reload through load removes exactly those
 * before rebuilding. Lookups and isBanker read whatever the last load produced.
 */
package ru.torrimex.bankSystem.service;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.java.JavaPlugin;

import ru.torrimex.bankSystem.model.BankDefinition;

public final class BankRegistry {
    private final JavaPlugin plugin;
    private final Map<String, BankDefinition> banks = new LinkedHashMap<>();
    /**
     * Holds only permissions added here, never ones found already registered.
     */
    private final Map<String, Permission> registeredPermissions = new LinkedHashMap<>();

    public BankRegistry(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // Clearing old permissions and banks first makes load safe to call again; a missing banks
        // section leaves the registry empty.
        unregisterPermissions();
        banks.clear();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("banks");
        if (section == null) {
            plugin.getLogger().warning("No banks configured in config.yml");
            return;
        }

        for (String id : section.getKeys(false)) {
            String path = "banks." + id + ".";
            String displayName = plugin.getConfig().getString(path + "display-name", id);
            // Treat null or blank permission as invalid
            String configuredPermission = plugin.getConfig().getString(path + "banker-permission", "banksystem.banker." + id);
            String permission = configuredPermission == null ? "" : configuredPermission.trim();
            // A blank or whitespace-only value skips the bank entirely, so it is neither stored
            // nor given a permission.
            if (permission.isEmpty()) {
                plugin.getLogger().warning("Bank '" + id + "' has an empty banker-permission and was skipped");
                continue;
            }
            BankDefinition bank = new BankDefinition(
                    id.toLowerCase(),
                    displayName,
                    permission
            );
            // Ids are lowercased to match find; two config keys differing only in case end with
            // the later one stored.
            banks.put(bank.id(), bank);
            registerPermission(bank);
        }
    }

    public void unregisterPermissions() {
        for (Permission permission : registeredPermissions.values()) {
            Permission current = plugin.getServer().getPluginManager().getPermission(permission.getName());
            // Identity check: a same-named permission that other code put in place is left
            // registered.
            if (current == permission) {
                plugin.getServer().getPluginManager().removePermission(permission);
            }
        }
        registeredPermissions.clear();
    }

    public Optional<BankDefinition> find(String id) {
        if (id == null) return Optional.empty();
        return Optional.ofNullable(banks.get(id.toLowerCase()));
    }

    public Collection<BankDefinition> all() {
        // Returns the map's live values view, which reflects later reloads.
        return banks.values();
    }

    public boolean isBanker(CommandSender sender) {
        return sender.hasPermission("banksystem.admin")
                || sender.hasPermission("banksystem.admin.bypass")
                || banks.values().stream().anyMatch(bank -> sender.hasPermission(bank.bankerPermission()));
    }

    private void registerPermission(BankDefinition bank) {
        Permission existing = plugin.getServer().getPluginManager().getPermission(bank.bankerPermission());
        if (existing != null) {
            plugin.getLogger().warning("Banker permission '" + bank.bankerPermission()
                    + "' is already registered; BankSystem will use the existing permission");
            return;
        }

        Permission permission = new Permission(bank.bankerPermission(),
                "Banker access for bank " + bank.id(), PermissionDefault.FALSE);
        plugin.getServer().getPluginManager().addPermission(permission);
        registeredPermissions.put(permission.getName(), permission);
    }
}
