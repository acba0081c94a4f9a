/*
 * Appends timestamped lines to audit.log in the plugin data folder, one line per call. A failed
 * write is logged to the server as an error instead of being thrown.
 */
package ru.torrimex.bankSystem.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.bukkit.plugin.java.JavaPlugin;

public final class AuditService {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private final JavaPlugin plugin;
    private final Path path;

    public AuditService(JavaPlugin plugin) {
        this.plugin = plugin;
        this.path = plugin.getDataFolder().toPath().resolve("audit.log");
    }

    /**
     * synchronized so calls on one instance do not interleave lines. The folder is created if
     * missing and the file is opened in append mode on each call.
     */
    public synchronized void log(String line) {
        try {
            Files.createDirectories(path.getParent());
            // Each line starts with the local time in brackets, in year-month-day
            // hour:minute:second form with no time zone.
            Files.writeString(path, "[" + TIME.format(LocalDateTime.now()) + "] " + line + "\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException exception) {
            // The caller is not told of the failure, and the line is lost.
            plugin.getLogger().severe("Unable to write audit.log: " + exception.getMessage());
        }
    }
}
