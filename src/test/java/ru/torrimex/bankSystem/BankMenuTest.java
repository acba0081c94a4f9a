/*
 * Tests the bank menu reached both from an ATM and from a held card. It covers inter-bank
 * transfers with and without commission, deposits and withdrawals through the card, and choosing
 * between several cards with their own PINs. account() makes the op open an account for the given
 * owner, set its PIN and place its vault at x = n + 1 on row 64 0, so vault positions follow the
 * argument n.
 */
package ru.torrimex.bankSystem;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BankMenuTest extends ConsoleTestBase {

    @Test
    void transferFromAtmWithAndWithoutCommission() {
        run("join Alex op", "join Bob");
        // The vaults go to 1 64 0 (op, central), 2 64 0 (trade) and 3 64 0 (central fee account).
        account("central", "Alex", 0, "1234");
        account("trade", "Bob", 1, "1234");
        String fee = account("central", "Bob", 2, "1234");
        // Puts ten diamonds into each of two slots of the op's vault, 20 in all, then sets a 10%
        // central-to-trade commission paid to the fee account.
        run("as Alex /bankatm create", "tp Alex 0 64 3", "use Alex 1 64 0", "give Alex diamond 10", "click Alex 30",
                "click Alex 0", "give Alex diamond 10", "click Alex 30", "click Alex 1", "close Alex",
                "as Alex /bankpercent central " + fee + " trade 10");
        String out = transfer();
        // 10% of a 10-diamond transfer holds back 1 diamond.
        assertTrue(out.contains("Удерживается: 1 minecraft:diamond"), out);
        assertTrue(out.contains("Получателю: 9, комиссия 10% (1 minecraft:diamond)"), out);
        assertTrue(run("view Alex").contains("Пополнить банкомат"));
        // The recipient's vault receives 9 diamonds.
        assertTrue(run("block 2 64 0").contains("0 DIAMOND x9"));
        // The fee vault receives the 1 withheld diamond.
        assertTrue(run("block 3 64 0").contains("0 DIAMOND x1"));

        run("as Alex /bankpercent central - trade 0");
        // With the rule removed, the full 10 arrive.
        assertTrue(transfer().contains("Получателю: 10, комиссия 0%"));
        // The recipient's vault goes from 9 to 19.
        assertTrue(run("block 2 64 0").contains("0 DIAMOND x19"));
        assertTrue(run("block 3 64 0").contains("0 DIAMOND x1"));
        // Two transfers of 10 use up the sender's 20 diamonds.
        assertFalse(run("block 1 64 0").contains("DIAMOND"));
    }

    @Test
    void cardOpensBankMenuForDepositAndWithdraw() {
        run("join Alex op");
        account("central", "Alex", 0, "1234");
        // Using the card item opens the menu after the PIN. The stone is there to check that
        // non-currency items are not deposited.
        run("hold Alex 0", "useitem Alex", "chat Alex 1234", "give Alex diamond 10", "give Alex stone");
        String out = run("click Alex 11", "click Alex 56 shift", "click Alex 55 shift", "click Alex 49");
        assertTrue(out.contains("Средства внесены на счёт."), out);
        assertTrue(run("block 1 64 0").contains("0 DIAMOND x10"));
        // All ten diamonds left the inventory.
        assertFalse(run("inv Alex").contains("DIAMOND"));

        out = run("click Alex 15", "click Alex 49", "click Alex 0", "click Alex 49");
        // Confirming with nothing selected is refused first. Selecting slot 0 then withdraws.
        assertTrue(out.contains("Ничего не выбрано.") && out.contains("Средства сняты со счёта."), out);
        assertFalse(run("block 1 64 0").contains("DIAMOND"));

        // Closing the deposit screen without confirming returns the offered diamonds.
        run("click Alex 11", "click Alex 55 shift", "close Alex");
        out = run("inv Alex");
        // The stone never entered the vault and still sits in slot 2.
        assertTrue(out.contains("1 DIAMOND x10") && out.contains("2 STONE x1"), out);
    }

    @Test
    void cardChoiceNeedsActiveCardAndItsPin() {
        run("join Alex op");
        String first = createAccount("Alex", "central", "Alex");
        // Before the PIN is set and the vault placed, using the card is refused.
        assertTrue(run("useitem Alex").contains("нет банковской карты с активным счётом"));
        run("as Alex /bankcardcode " + first + " 1234", "hold Alex 1", "place Alex 1 64 0");
        String second = account("trade", "Alex", 1, "5678");

        String out = run("hold Alex 0", "useitem Alex", "view Alex", "click Alex 1");
        // The choice menu lists both card numbers, and picking the second asks for its PIN.
        assertTrue(out.contains("Номер: " + first) && out.contains("Номер: " + second)
                && out.contains("Введите PIN-код"), out);
        // The first card's PIN fails for the second card, leaving two attempts and closing the
        // menu.
        assertTrue(run("chat Alex 1234", "view Alex").contains("Осталось попыток: 2\nAlex has no inventory open"));
        // The correct PIN opens the 27-slot bank menu.
        assertTrue(run("chat Alex 5678", "view Alex").contains("views \"Банк\" (27)"));
    }

    private String transfer() {
        // Transfer flow from the ATM: PIN 1234, picks in the following menus, a view of the
        // summary, then confirm. Each call returns the whole output.
        return run("interact Alex 1", "click Alex 13", "click Alex 0", "chat Alex 1234", "click Alex 0",
                "click Alex 0", "click Alex 0", "view Alex", "click Alex 49");
    }

    private String account(String bank, String owner, int n, String pin) {
        String card = createAccount("Alex", bank, owner);
        run("as Alex /bankcardcode " + card + " " + pin, "hold Alex " + (n + 1), "place Alex " + (n + 1) + " 64 0");
        return card;
    }
}
