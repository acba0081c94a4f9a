/*
 * Tests ATMs end to end through console scripts. They cover placing and listing, PIN-gated deposit
 * and withdrawal, owner refills, PIN timeouts and lockout, the robbery minigame, paying a pursuit
 * fine and the hacking API. atm() makes the op own a central account with PIN 1234 and a vault at
 * 3 64 0, and creates an ATM at 0 64 3. robbableAtm() also stocks that ATM with ten diamonds.
 * clickRedPanes() clicks every red pane in the open view, which is how the minigames are won.
 */
package ru.torrimex.bankSystem;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class AtmTest extends ConsoleTestBase {
    @Test
    void atmCommandsAndItem() {
        run("join Bob op", "join Joe", "tp Joe 30 64 30");
        String denied = run("as Joe /bankatmmodel", "as Joe /bankatm create");
        // Passes only if the denial text appears at least twice, meaning both commands were
        // refused.
        assertTrue(denied.indexOf("Недостаточно прав") != denied.lastIndexOf("Недостаточно прав"));
        // The model item is obtained while the permission is held and the permission is then
        // revoked. The placement below must be refused even though the player holds the item.
        run("perm Joe banksystem.admin.atm", "as Joe /bankatmmodel", "perm Joe banksystem.admin.atm false");
        assertTrue(run("place Joe 30 64 32").contains("Joe could not place"));
        assertTrue(run("as Bob /bankatmmodel", "place Bob 8 64 8").contains("Банкомат установлен."));
        // /bankatm create uses the player's standing position. Here 0.5 and 3.5 floor to block 0
        // 64 3.
        assertTrue(run("tp Bob 0.5 64 3.5 180", "as Bob /bankatm create").contains("Банкомат установлен."));
        String list = run("as Bob /bankatm list");
        // Listed ATMs are identified as world:x:y:z.
        assertTrue(list.contains("Банкоматов: 2") && list.contains("world:8:64:8") && list.contains("world:0:64:3"));
        String joe = run("use Joe 0 64 3", "view Joe");
        // A non-owner sees the deposit button but not the refill button.
        assertTrue(joe.contains("Внести") && !joe.contains("Пополнить"));
        // The player is far from every ATM, so there is nothing to remove.
        assertTrue(run("as Joe /bankatm remove").contains("Рядом нет банкомата."));
        // Standing next to the ATM at 8 64 8 is not enough: only its owner may remove it.
        assertTrue(run("close Joe", "tp Joe 8.5 64 10", "as Joe /bankatm remove").contains("принадлежит не вам"));
        assertTrue(run("tp Bob 8.5 64 10", "as Bob /bankatm remove").contains("Банкомат убран."));
        list = run("block 8 64 8", "as Bob /bankatm list");
        // Removal clears the block to air and drops the count to one.
        assertTrue(list.contains("AIR at 8 64 8") && list.contains("Банкоматов: 1"));
    }

    @Test
    void depositWithdrawAndRefill() {
        atm();
        // Moves 30 diamonds into the vault chest, so the account has a balance but the ATM itself
        // holds none.
        run("give Bob diamond 30", "use Bob 3 64 0", "click Bob 28 shift", "close Bob");
        // Withdrawal is limited by the cash physically in the ATM, not just the account balance.
        assertTrue(withdraw().contains("В банкомате недостаточно средств."));
        assertTrue(run("close Bob", "block 3 64 0").contains("DIAMOND x30"));
        // The diamonds are offered to the refill screen but the menu is closed without confirming,
        // so all 40 go back to the player.
        run("give Bob diamond 40", "use Bob 0 64 3", "click Bob 26", "click Bob 55 shift", "close Bob");
        assertTrue(run("inv Bob").contains("1 DIAMOND x40"));
        run("use Bob 0 64 3", "click Bob 26", "click Bob 55 shift");
        // Button 49 confirms, and this time the 40 diamonds stay in the ATM.
        assertTrue(run("click Bob 49").contains("Банкомат пополнен."));
        run("give Bob diamond 20", "use Bob 0 64 3", "click Bob 12", "chat Bob 1234", "click Bob 55 shift");
        assertTrue(run("click Bob 49").contains("Средства внесены на счёт."));
        // The deposit of 20 raises the vault from 30 to 50.
        assertTrue(run("block 3 64 0").contains("DIAMOND x50"));
        assertTrue(withdraw().contains("Средства сняты со счёта."));
        assertTrue(run("inv Bob").contains("DIAMOND x50"));
        assertTrue(run("block 0 64 3").contains("DIAMOND x10"));
        // After the withdrawal the vault is empty and the ATM keeps ten diamonds.
        assertFalse(run("block 3 64 0").contains("DIAMOND"));
        // Removal is refused while the ATM still holds items.
        assertTrue(run("as Bob /bankatm remove").contains("Сначала освободите хранилище банкомата."));
    }

    @Test
    void pinEntry() {
        atm();
        assertTrue(run("use Bob 0 64 3", "click Bob 12").contains("Введите PIN-код карты в чат."));
        assertTrue(run("as Bob /bankpincancel").contains("Ввод PIN-кода отменён."));
        // A second cancel finds no active entry.
        assertTrue(run("as Bob /bankpincancel").contains("нет активного ввода"));
        // After a cancel no timeout message fires. 600 ticks is 30 seconds at 20 ticks per second.
        assertFalse(run("tick 600").contains("истекло"));
        run("use Bob 0 64 3", "click Bob 12");
        // An entry left open expires within those 600 ticks.
        assertTrue(run("tick 600").contains("Время ввода PIN-кода истекло."));
        run("use Bob 0 64 3", "click Bob 12");
        String wrong = run("chat Bob 0000", "chat Bob 0000");
        // Two wrong PINs leave one attempt. The typed PINs are not echoed as public chat lines.
        assertTrue(wrong.contains("Осталось попыток: 1") && !wrong.contains("<Bob>"));
        // The third wrong PIN starts a 60-second wait.
        assertTrue(run("chat Bob 0000").contains("Подождите 60"));
        String again = run("use Bob 0 64 3", "click Bob 12");
        // While locked, reopening gives the lock message and no new prompt.
        assertTrue(again.contains("Ввод PIN-кода заблокирован") && !again.contains("Введите PIN-код"));
    }

    @Test
    void robberyWon() {
        robbableAtm();
        // The hack button appears once the ATM holds cash and the player carries the iron hoe
        // given in robbableAtm().
        assertTrue(run("use Bob 0 64 3", "view Bob").contains("Взломать банкомат"));
        run("click Bob 18");
        assertTrue(clickRedPanes().contains("Взлом удался! Добыча у вас."));
        assertTrue(run("inv Bob").contains("DIAMOND x10"));
        // A won robbery hands over all ten diamonds and leaves the ATM empty.
        assertFalse(run("block 0 64 3").contains("DIAMOND"));
        // A second attempt right away is on cooldown.
        assertTrue(run("use Bob 0 64 3", "click Bob 18").contains("Ограбить снова можно через"));
    }

    @Test
    void robberyLost() {
        // The wanted assertion below relies on this pursuit output being active before the
        // robbery.
        run("pursuit");
        robbableAtm();
        // Letting 140 ticks pass without clicking loses the minigame, which rings the alarm sound
        // for the player.
        String lost = run("use Bob 0 64 3", "click Bob 18", "tick 140");
        assertTrue(lost.contains("Взлом не удался! Сработала сигнализация.") && lost.contains("[Bob] sound block.bell.use"));
        assertTrue(lost.contains("[pursuit] Bob wanted 1/5 ADDED"));
        // A lost robbery leaves the ATM's ten diamonds in place.
        assertTrue(run("block 0 64 3").contains("DIAMOND x10"));
    }

    @Test
    void finePaidAtAtm() {
        atm();
        // Sets up a fine of 12 against the player and makes the other player police.
        run("join Cop", "pursuit", "fine Bob 12 speeding", "police Cop");
        String cop = createAccount("Bob", "central", "Cop");
        // The police player's vault is placed at 5 64 0 from hotbar slot 2.
        run("as Bob /bankcardcode " + cop + " 1111", "hold Bob 2", "place Bob 5 64 0");
        run("give Bob diamond 30", "use Bob 3 64 0", "click Bob 29 shift", "close Bob");
        assertTrue(run("use Bob 0 64 3", "click Bob 22", "click Bob 0", "view Bob").contains("Выберите карту"));
        run("click Bob 0");
        // After the PIN the payment screen shows nothing selected out of 12.
        assertTrue(run("chat Bob 1234", "view Bob").contains("Выбрано 0/12"));
        // Confirming with nothing selected is refused.
        assertTrue(run("click Bob 49").contains("Выберите валюту ровно на сумму 12."));
        String paid = run("click Bob 0", "click Bob 49");
        assertTrue(paid.contains("[pursuit] fine 1 paid") && paid.contains("Штраф оплачен. Номер: 1"));
        assertTrue(paid.contains("[Cop] Выплата полиции: 1"));
        // The player's vault drops from 30 to 18, which is exactly the fine.
        assertTrue(run("block 3 64 0").contains("DIAMOND x18"));
        // One diamond reaches the police player's vault.
        assertTrue(run("block 5 64 0").contains("DIAMOND x1"));
    }

    @Test
    void hackThroughApi() {
        run("join Bob");
        // The API reports its version and main resource before starting.
        assertTrue(run("hack Bob 1 3 2").contains("BankSystemApi v1, main resource minecraft:diamond\nhack started"));
        // A second hack for the same player while one is running is refused.
        assertTrue(run("hack Bob 1 3 2").contains("hack refused"));
        // 40 idle ticks end the hack as failed.
        assertTrue(run("tick 40").contains("[Bob] hack FAILED"));
        run("hack Bob 1 3 2");
        assertTrue(clickRedPanes().contains("[Bob] hack SUCCESS"));
        // After a win, no late failure fires when time passes.
        assertFalse(run("tick 40").contains("hack"));
    }

    private void atm() {
        run("join Bob op");
        String card = createAccount("Bob", "central", "Bob");
        run("as Bob /bankcardcode " + card + " 1234", "hold Bob 1", "place Bob 3 64 0",
                "tp Bob 0.5 64 3.5 180", "as Bob /bankatm create", "tp Bob 0.5 64 1.5 180");
    }

    private void robbableAtm() {
        atm();
        // Before stocking, the hack button reports an empty ATM, which confirms robbery needs
        // cash.
        assertTrue(run("give Bob iron_hoe", "use Bob 0 64 3", "click Bob 18").contains("В банкомате недостаточно средств."));
        // Refills the ATM with ten diamonds, so robbery tests start with known loot.
        run("close Bob", "give Bob diamond 10", "use Bob 0 64 3", "click Bob 26", "click Bob 56 shift", "click Bob 49");
    }

    private String withdraw() {
        // Withdraw flow: button 14, PIN 1234, pick slot 0, then confirm. The confirm reply is
        // returned on its own.
        run("use Bob 0 64 3", "click Bob 14", "chat Bob 1234", "click Bob 0");
        return run("click Bob 49");
    }

    private String clickRedPanes() {
        // Captures the slot numbers of red panes from the view listing.
        Matcher red = Pattern.compile("(\\d+) RED_STAINED_GLASS_PANE").matcher(run("view Bob"));
        StringBuilder out = new StringBuilder();
        while (red.find()) {
            out.append(run("click Bob " + red.group(1)));
        }
        return out.toString();
    }
}
