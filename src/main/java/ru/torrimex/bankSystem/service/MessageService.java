/*
 * Loads chat text from messages.yml in the plugin data folder and renders it with '&' colour codes
 * and {name} placeholders. Keys missing from that file fall back to the copy bundled in the plugin
 * jar. load() must run before lookups, because the initial configuration is empty and every lookup
 * would return its own path. The send methods put the "prefix" entry in front of each message.
 */
package ru.torrimex.bankSystem.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class MessageService {
    private final JavaPlugin plugin;
    /**
     * Starts empty, so any call made before load() echoes the requested path back.
     */
    private YamlConfiguration messages = new YamlConfiguration();

    public MessageService(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        // Copies the bundled file only when none exists, so an edited file on disk is never
        // overwritten.
        if (!file.exists()) plugin.saveResource("messages.yml", false);
        messages = YamlConfiguration.loadConfiguration(file);
        // The bundled copy becomes the defaults layer, so a key deleted from the edited file still
        // resolves to the jar's text.
        InputStream defaults = plugin.getResource("messages.yml");
        // If the jar has no bundled messages.yml, only the on-disk values are used and nothing is
        // reported.
        if (defaults == null) return;
        try (Reader reader = new InputStreamReader(defaults, StandardCharsets.UTF_8)) {
            messages.setDefaults(YamlConfiguration.loadConfiguration(reader));
        } catch (IOException exception) {
            plugin.getLogger().warning("Unable to read default messages.yml: " + exception.getMessage());
        }
    }

    public String raw(String path) {
        String value = messages.getString(path);
        // A missing key returns the key itself. For example, a missing "atm.empty" shows up in
        // chat as "atm.empty" rather than as null.
        return value == null ? path : value;
    }

    public String text(String path) {
        return color(raw(path));
    }

    public String text(String path, Map<String, String> placeholders) {
        return color(replace(raw(path), placeholders));
    }

    public List<String> list(String path, Map<String, String> placeholders) {
        // A missing or non-list path yields an empty list. Each line gets placeholders first and
        // colours second.
        return messages.getStringList(path).stream().map(line -> color(replace(line, placeholders))).toList();
    }

    public String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    public void send(CommandSender sender, String path) {
        send(sender, path, Map.of());
    }

    public void send(CommandSender sender, String path, Map<String, String> placeholders) {
        // The prefix goes through the same lookup, so a missing "prefix" key prints the word
        // prefix in front of every message.
        sender.sendMessage(text("prefix") + text(path, placeholders));
    }

    private String replace(String text, Map<String, String> placeholders) {
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // Colour translation runs after this loop, so '&' codes inside placeholder values are
            // also turned into colours. For example, {"card": "123"} turns "Card {card}" into
            // "Card 123".
            text = text.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return text;
    }
}
