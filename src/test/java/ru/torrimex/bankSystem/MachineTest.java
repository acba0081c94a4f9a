/*
 * Tests cash registers and vending machines as placed blocks. It covers permission and usage
 * checks, placing them from items, linking a storage chest, the rules for removal, a barrier block
 * shown to each nearby player at the machine base, and cleanup of machine entities left in
 * unloaded chunks.
 */
package ru.torrimex.bankSystem;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class MachineTest extends ConsoleTestBase {
    @Test
    void machinesGivenPlacedAndRemoved() {
        run("join Alice op", "join Bob");
        has(run("as Bob /bankcashregister", "as Bob /bankcashregister x"), "Недостаточно прав",
                "Использование: /bankcashregister [remove]");
        // While sneaking, button 48 starts linking and the next chest used is linked. Removal is
        // refused to a non-owner, and to the owner while linked storage holds stone.
        has(run("as Alice /bankcashregister", "place Alice 0 64 3", "setblock 1 64 3 chest", "give Alice stone 5",
                "use Alice 1 64 3", "click Alice 27 shift", "close Alice", "sneak Alice on", "use Alice 0 64 3",
                "click Alice 48", "use Alice 1 64 3", "as Bob /bankcashregister remove", "as Alice /bankcashregister remove"),
                "Касса установлена", "Хранилище привязано.", "принадлежит не вам", "Сначала освободите хранилища");
        // The separate removal command deletes the register even with stone in its storage, and
        // turns the base block to air.
        has(run("as Bob /bankcashregisterremove", "as Bob /bankcashregisterremove x", "as Alice /bankcashregisterremove",
                "block 0 64 3"), "Недостаточно прав", "Использование: /bankcashregisterremove", "Аппарат удалён", "AIR at 0 64 3");
        // Removing the vending machine returns its item. A second removal finds no machine nearby.
        has(run("as Alice /bankvending", "place Alice 0 64 -3", "as Alice /bankvending remove", "as Alice /bankvending remove",
                "inv Alice", "entities"), "Торговый автомат установлен", "Аппарат убран, предмет возвращён",
                "Рядом нет такого аппарата", "\"Торговый автомат\"", "ITEM 0.5 64.0 0.5 STONE x5", "1 entities");
    }

    @Test
    void baseShownAsBarrierToJoiningPlayer() {
        run("join Alice op", "as Alice /bankcashregister", "place Alice 0 64 3");
        // A player who joins near the machine is shown a barrier at its base.
        has(run("join Bob"), "[Bob] sees BARRIER at 0 64 3");
        // Far away, no barrier is shown.
        assertFalse(run("tp Bob 200 64 200").contains("BARRIER"));
        // Coming back shows it again.
        has(run("tp Bob 2 64 2"), "[Bob] sees BARRIER at 0 64 3");
    }

    @Test
    void orphanEntitiesRemovedWhenTheirChunkLoads() {
        run("join Alice op", "as Alice /bankvending");
        // The entity at x = 16 lies in the chunk next to the base at x = 15. Breaking the machine
        // while that chunk is unloaded leaves the entity behind.
        has(run("place Alice 15 64 3", "tp Alice 300 64 300", "break Alice 15 64 3", "entities"),
                "Аппарат убран", "16.0 64.0 3.5 (unloaded) machine_id");
        // Loading that chunk again removes the entity.
        has(run("tp Alice 15 64 3", "entities"), "0 entities");
    }
}
