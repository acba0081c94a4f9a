/*
 * Starts a console on a data folder that holds an old version 2 config and checks that loading
 * migrates it to version 10, writes messages.yml and registers the API service. It then creates an
 * account, deletes accounts.yml and stops, checking that stop writes the data files again and
 * unregisters the service.
 */
package ru.torrimex.bankSystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import ru.torrimex.bankSystem.api.BankSystemApi;
import standin.Console;

class StartTest extends ConsoleTestBase {

    @Test
    void oldConfigMigratedToTenAndStopSaves() throws IOException {
        // Stops the base's console so that a new one can start from the prepared old folder.
        console.stop();
        Path data = new File(folder, "old/plugins/BankSystem").toPath();
        Files.createDirectories(data);
        Files.writeString(data.resolve("config.yml"), String.join("\n",
                "config-version: 2",
                "currency-items: [diamond, 'minecraft:emerald', 'custom:coin']",
                "cash-register: {model: {offset-y: 0.75}, hitbox: {height: 1.2}}",
                "vending: {hitbox: {width: 1.7, height: 2.2}, model: {offset-y: 1.0, display-width: 2.0}, label: {offset-y: 2.35}}",
                "robbery: {wanted-command: 'wanted {player}'}"));
        console = new Console(new File(folder, "old"));
        console.loadFromClasspath();

        YamlConfiguration config = YamlConfiguration.loadConfiguration(data.resolve("config.yml").toFile());
        assertEquals(10, config.getInt("config-version"));
        // Plain ids become maps with an item-id. Diamond and emerald gain display names, while the
        // custom id keeps only its item-id.
        assertEquals(List.of(Map.of("item-id", "diamond", "display-name", "&bАлмазы"),
                Map.of("item-id", "minecraft:emerald", "display-name", "&aИзумруды"),
                Map.of("item-id", "custom:coin")), config.getList("currency-items"));
        // A missing key reads as 0 and fails. Migrated values: cash-register offset-y goes from
        // 0.75 to 0.5 and height from 1.2 to 1.0. Vending width stays 1.7, height goes from 2.2 to
        // 2.1, offset-y from 1.0 to 0.525 and label offset-y from 2.35 to 2.55. Display-width
        // keeps 2.0 as 3.0 is expected.
        assertEquals(List.of(0.5, 1.0, 1.7, 2.1, 0.525, 3.0, 2.55), List.of("cash-register.model.offset-y",
                "cash-register.hitbox.height", "vending.hitbox.width", "vending.hitbox.height", "vending.model.offset-y",
                "vending.model.display-width", "vending.label.offset-y").stream().map(key -> config.getDouble(key, 0)).toList());
        // Migration removes the robbery wanted command.
        assertNull(config.get("robbery.wanted-command"));
        assertTrue(Files.exists(data.resolve("messages.yml")));
        assertNotNull(Bukkit.getServicesManager().getRegistration(BankSystemApi.class));

        run("join Alex op", "join Bob");
        String card = createAccount("Alex", "central", "Bob");
        // Deleting the file first proves that stop writes accounts.yml again, including the new
        // card.
        Files.delete(data.resolve("accounts.yml"));
        console.stop();
        assertTrue(Files.readString(data.resolve("accounts.yml")).contains(card));
        // Stop also leaves every other data file present.
        for (String file : List.of("atms.yml", "commissions.yml", "merchants.yml", "robbery.yml")) {
            assertTrue(Files.exists(data.resolve(file)), file);
        }
        // Stopping unregisters the API service that loading registered.
        assertNull(Bukkit.getServicesManager().getRegistration(BankSystemApi.class));
    }
}
