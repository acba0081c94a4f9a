/*
 * Tests the cash register and vending machine trade flows. It covers listing goods at a price,
 * buying with cash or by card, the owner taking revenue, robbing a register with a wanted star,
 * and the per-player limit on how often a register can be used. till() builds a ready register
 * whose linked chest holds the given goods.
 */
package ru.torrimex.bankSystem;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class MerchantTest extends ConsoleTestBase {
    /** Alice's cash register at 0 64 z, with emerald currency; content goes into the chest at 1 64 z, linked by button. */
    private void till(int z, int link, String content) {
        // The base sits at x 0 and the linked chest at x 1 on the same z.
        String base = " 0 64 " + z, chest = " 1 64 " + z;
        // Button 46 followed by slot 0 picks the emerald as currency, and the final shift-click
        // moves the content into the chest.
        has(run("as Alice /bankcashregister", "place Alice" + base, "setblock" + chest + " chest", "give Alice " + content,
                "give Alice emerald 1", "sneak Alice on", "use Alice" + base, "click Alice " + link, "use Alice" + chest,
                "use Alice" + base, "click Alice 46", "click Alice 0", "use Alice" + chest, "click Alice 27 shift",
                "close Alice"), "Касса установлена", "Хранилище привязано.", "Валюта автомата: Изумруды");
    }

    @Test
    void cashRegisterSellsForCashAndCardAndOwnerTakesCash() {
        // The limit on repeated use is turned off, since this test reopens the register many
        // times.
        run("/bankantispam off", "join Alice op", "join Bob", "perm Bob banksystem.banker.central");
        till(3, 48, "stone 1");
        // Adds four more stone to the chest, five in all.
        run("give Alice stone 4", "use Alice 1 64 3", "click Alice 27", "click Alice 1", "close Alice");
        // Slot 0 picks the product and the chat line sets its price.
        has(run("use Alice 0 64 3", "click Alice 0", "chat Alice 3"), "Товар выставлен по цене 3 Изумруды");
        // The buyer cannot open the owner's chest, and card payment is unavailable because the
        // owner has no receiving account yet.
        has(run("/bankcardcode " + createAccount("Bob", "central", "Bob") + " 2222", "hold Bob 1", "place Bob 5 64 5",
                "give Bob emerald 10", "use Bob 5 64 5", "click Bob 28 shift", "close Bob", "use Bob 1 64 3", "view Bob",
                "use Bob 0 64 3", "click Bob 0 right", "chat Bob 2222"), "Недостаточно прав", "Bob has no inventory open",
                "Оплата картой сейчас недоступна");
        run("/bankcardcode " + createAccount("Alice", "central", "Alice") + " 1111", "hold Alice 2", "place Alice 7 64 5");
        // Button 47 plus the owner's PIN sets the account that card payments go to.
        has(run("use Alice 0 64 3", "click Alice 47", "chat Alice 1111", "close Alice"), "Оплата картой будет поступать на счёт");
        // The price is 3 and the buyer holds 2, so the purchase is refused.
        has(run("give Bob emerald 2", "use Bob 0 64 3", "view Bob", "click Bob 0"), "3 Изумруды", "В наличии: 5",
                "Недостаточно средств");
        // One cash purchase and one card purchase. The buyer's vault goes from 10 to 7 and the
        // owner's vault gets 3.
        has(run("give Bob emerald 1", "click Bob 0", "click Bob 0 right", "chat Bob 2222", "inv Bob", "block 5 64 5",
                "block 7 64 5"), "Покупка совершена", "STONE x2", "EMERALD x7", "EMERALD x3");
        // The owner takes the cash revenue from the register.
        has(run("use Alice 0 64 3", "click Alice 49", "click Alice 0", "click Alice 49", "inv Alice"),
                "Выручка получена", "EMERALD x4");
    }

    @Test
    void vendingMachineStockedAndSold() {
        run("join Alice op", "join Bob", "as Alice /bankvending", "place Alice 0 64 3", "give Alice stone 5",
                "give Alice emerald 1", "sneak Alice on");
        // Adds the stone to the machine and then sets a price of 2.
        has(run("use Alice 0 64 3", "click Alice 49", "click Alice 54", "click Alice 0", "click Alice 49",
                "click Alice 45", "click Alice 46", "click Alice 0", "click Alice 0", "chat Alice 2"),
                "Товар добавлен в автомат", "Товар выставлен по цене 2 Изумруды");
        // All five stone moved into the machine.
        assertFalse(run("close Alice", "inv Alice").contains("STONE"));
        // A single purchase delivers the whole lot of five.
        has(run("give Bob emerald 2", "use Bob 0 64 3", "click Bob 0", "inv Bob"), "Покупка совершена", "STONE x5");
    }

    @Test
    void cashRegisterRobbedWithStarEverySecondSuccess() {
        run("/bankantispam off", "join Alice op", "join Bob", "pursuit");
        // Button 50 links the chest in a different way from the plain storage link used by the
        // sale test.
        till(3, 50, "emerald 5");
        till(8, 50, "emerald 5");
        // The third register at 0 64 13 is left empty.
        has(run("as Alice /bankcashregister", "place Alice 0 64 13", "give Bob iron_hoe", "break Bob 0 64 3", "inv Bob"),
                "Касса ограблена!", "EMERALD x6");
        // Right after a success, the same register is on cooldown and the empty one yields
        // nothing. No star has been given yet.
        has(run("break Bob 0 64 3", "break Bob 0 64 13", "wanted Bob"), "Ограбить снова можно через", "Касса пуста",
                "0 wanted stars");
        // The second successful robbery gives the first wanted star.
        has(run("use Bob 0 64 8", "wanted Bob"), "Касса ограблена!", "1 wanted stars");
    }

    @Test
    void antiSpamLimitsCashRegisterUse() {
        run("join Alice op", "as Alice /bankcashregister", "place Alice 0 64 3", "join Bob");
        // Reopening right after closing is blocked by the limit.
        has(run("use Bob 0 64 3", "close Bob", "use Bob 0 64 3", "view Bob"), "Bob has no inventory open");
        // A player without permission is refused, a bad argument shows usage, and once the limit
        // is off the register opens.
        has(run("as Bob /bankantispam off", "/bankantispam x", "/bankantispam off", "use Bob 0 64 3", "view Bob"),
                "Недостаточно прав", "Использование: /bankantispam", "Ограничение частоты взаимодействия с кассами выключено",
                "Покупка товаров");
        has(run("/bankantispam on"), "включено");
    }
}
