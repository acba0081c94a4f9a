/*
 * Repeats the cash-register sale with the standin.server system property set to a modded server
 * type. Sales can then draw goods from modded multi-block storage and pay into a modded container.
 * The property is set before the class and cleared after it, so other test classes run against the
 * plain server.
 */
package ru.torrimex.bankSystem;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ModdedStorageTest extends ConsoleTestBase {
    @BeforeAll
    static void arclight() {
        System.setProperty("standin.server", "Arclight");
    }

    @AfterAll
    static void plain() {
        System.clearProperty("standin.server");
    }

    @Test
    void cashRegisterSellsFromCreateVaultWithModdedCashExtension() {
        // Button 48 links the vault and button 50 links the container. The price is set to 3.
        String setup = run("/bankantispam off", "join Alice op", "join Bob", "as Alice /bankcashregister",
                "place Alice 0 64 3", "modblock 1 63 2 vault 2 2", "modblock -1 64 3 container 9 3",
                "modblock 2 64 3 paper 200", "sneak Alice on", "use Alice 0 64 3", "click Alice 48", "use Alice 1 64 3",
                "use Alice 0 64 3", "click Alice 50", "use Alice -1 64 3", "give Alice emerald 1", "use Alice 0 64 3",
                "click Alice 46", "click Alice 0", "click Alice 0", "chat Alice 3", "close Alice");
        // Two link confirmations are expected, one for each storage clicked.
        assertTrue(setup.split("Хранилище привязано\\.").length == 3, setup);
        String sale = run("give Bob emerald 10", "use Bob 0 64 3", "click Bob 49", "click Bob 0", "inv Bob", "block 2 64 3");
        // The buyer ends with 4 emeralds and two full stacks of paper. The 200 paper drop to 200 −
        // 2 × 64 = 72, listed as 64 + 8.
        for (String fragment : new String[] {"Покупка совершена", "EMERALD x4\n  1 PAPER x64\n  2 PAPER x64",
                "160 slots\n  2 PAPER x64\n  3 PAPER x8"}) {
            assertTrue(sale.contains(fragment), fragment + " missing in:\n" + sale);
        }
    }
}
