/*
 * Drives the account commands through console scripts. They cover opening accounts, linking vault
 * chests, card PINs, reissuing cards and vaults, deletion and inter-bank commission rules. Each
 * test starts with an op, an ordinary player and a banker who has only the trade-bank permission,
 * plus one central-bank account that the op opens for the ordinary player. Assertions check chat
 * fragments, and for PINs and commissions they also check the YAML files the plugin writes.
 */
package ru.torrimex.bankSystem;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.torrimex.bankSystem.util.PinHasher;

class AccountCommandTest extends ConsoleTestBase {
    /**
     * Permission-denied fragment, shared by every refusal check.
     */
    private static final String DENIED = "Недостаточно прав";
    /**
     * Reply given when an account's vault block is not placed or no longer linked.
     */
    private static final String NO_VAULT = "Хранилище счёта для комиссии недоступно";
    /**
     * Number of the account opened in players(), read from the chat reply.
     */
    private String card;

    @BeforeEach
    void players() {
        // The third player holds only the trade banker permission, so central-bank commands are
        // refused until a test grants more.
        run("join Alex op", "join Bob", "join Carl", "perm Carl banksystem.banker.trade");
        card = createAccount("Alex", "central", "Bob");
    }

    @Test
    void bankCreate() {
        has(run("as Carl /bankcreate central Bob"), DENIED);
        // The card paper lands in the banker's slot 0 and the vault chest in slot 1. The next
        // assertion shows the account owner receives nothing directly.
        has(run("perm Carl banksystem.banker.central", "as Carl /bankcreate central Bob", "inv Carl"),
                "Счёт для Bob открыт в банке Центральный банк", "0 PAPER x1 \"Банковская карта", "1 CHEST x1 \"Хранилище");
        assertFalse(run("inv Bob").contains("PAPER"));
        // Covers, in turn, a missing owner argument, an unknown bank id and an offline player.
        has(run("as Carl /bankcreate central"), "Использование: /bankcreate");
        has(run("as Carl /bankcreate nobank Bob"), "Банк nobank не найден");
        has(run("as Carl /bankcreate central Zed"), "Игрок Zed не в сети");
    }

    @Test
    void vaultPlacedLinksBrokenBlocks() {
        String percent = "as Alex /bankpercent central " + card + " trade 10";
        // Commission needs a working vault, so it is refused before the issued chest is placed.
        has(run(percent), NO_VAULT);
        // Slot 1 holds the vault chest issued with the account. Placing it links it, after which
        // the same command succeeds.
        has(run("hold Alex 1", "place Alex 2 64 0", percent), "Хранилище привязано к счёту " + card, "Комиссия Центральный");
        // Breaking the linked chest unlinks it. A new chest at the same spot is not linked, so the
        // link comes from placing the issued item, not from the position.
        has(run("break Alex 2 64 0", "setblock 2 64 0 chest", percent), NO_VAULT);
        // Reissuing hands out a new vault item, and placing that item links the account again.
        has(run("as Alex /bankvaultreissue " + card, "place Alex 3 64 0", percent),
                "Хранилище счёта " + card + " перевыпущено", "Хранилище привязано", "Комиссия Центральный");
    }

    @Test
    void cardCodeSetsPin() throws IOException {
        // Run from the console, which passes the permission check.
        has(run("/bankcardcode " + card + " 1234"), "PIN-код карты " + card + " установлен");
        YamlConfiguration accounts = YamlConfiguration.loadConfiguration(data("accounts.yml").toFile());
        // Only one account exists at this point, so the first key under accounts is its id.
        String id = accounts.getConfigurationSection("accounts").getKeys(false).iterator().next();
        // The PIN is stored only as a hash, and it verifies against that account's UUID.
        assertTrue(PinHasher.verify(UUID.fromString(id), "1234", accounts.getString("accounts." + id + ".pin-hash")));
        // A letter in the PIN and a five-digit PIN are both refused, so the length checked here is
        // four.
        has(run("as Alex /bankcardcode " + card + " 12a4"), "PIN-код должен состоять");
        has(run("as Alex /bankcardcode " + card + " 12345"), "PIN-код должен состоять");
        has(run("as Carl /bankcardcode " + card + " 1234"), DENIED);
        // An unknown card number is reported rather than ignored.
        has(run("as Alex /bankcardcode 000 1234"), "Счёт с картой 000 не найден");
    }

    @Test
    void cardReissued() {
        // The reissued card joins the first one in slot 0, making a stack of two.
        has(run("as Alex /bankcardreissue " + card, "inv Alex"), "Карта " + card + " перевыпущена", "0 PAPER x2");
        has(run("as Alex /bankcardreissue"), "Использование: /bankcardreissue <номер карты>");
        has(run("as Carl /bankcardreissue " + card), DENIED);
        // The console is refused because the card item has to go to a player.
        has(run("/bankcardreissue " + card), "только игрок");
    }

    @Test
    void deleteRemovesCommissionRules() throws IOException {
        // A second account with no commission rule, used to show that deleting it reports no rule
        // count.
        String other = createAccount("Alex", "central", "Bob");
        run("hold Alex 1", "place Alex 2 64 0", "as Alex /bankpercent central " + card + " trade 10");
        has(run("as Carl /bankdelete " + card), DENIED);
        String plain = run("as Alex /bankdelete " + other);
        has(plain, "Счёт " + other + " удалён");
        assertFalse(plain.contains("Удалено правил"), plain);
        // Deleting the account that a commission rule pays into also removes that one rule, and
        // the file keeps no percent entry.
        has(run("as Alex /bankdelete " + card), "Счёт " + card + " удалён", "Удалено правил комиссии: 1");
        assertFalse(Files.readString(data("commissions.yml")).contains("percent"));
        // A second delete of the same card finds nothing.
        has(run("as Alex /bankdelete " + card), "Счёт с картой " + card + " не найден");
    }

    @Test
    void percentSetAndRemoved() throws IOException {
        String tradeCard = createAccount("Alex", "trade", "Bob");
        has(run("hold Alex 1", "place Alex 2 64 0", "as Alex /bankpercent central " + card + " trade 10"),
                "Комиссия Центральный банк → Торговый банк: 10% на счёт " + card);
        assertTrue(Files.readString(data("commissions.yml")).contains("percent: 10"));
        // A zero percent with a card is refused, because removing a rule takes "-" in place of the
        // card.
        has(run("as Alex /bankpercent central " + card + " trade 0"), "укажите «-» вместо карты");
        has(run("as Alex /bankpercent central - trade 0"), "Комиссия central → trade снята");
        assertFalse(Files.readString(data("commissions.yml")).contains("percent"));
        // The sending and receiving bank must differ.
        has(run("as Alex /bankpercent central " + card + " central 10"), "должны различаться");
        has(run("as Alex /bankpercent central " + card + " nobank 10"), "Банк nobank не найден");
        has(run("as Carl /bankpercent central " + card + " trade 10"), DENIED);
        // Both 101 and a value with a percent sign are refused.
        has(run("as Alex /bankpercent central " + card + " trade 101"), "Процент должен быть");
        has(run("as Alex /bankpercent central " + card + " trade 5%"), "Процент должен быть");
        // The fee account must belong to the sending bank. An account in the trade bank is
        // refused.
        has(run("as Alex /bankpercent central " + tradeCard + " trade 10"), "Карта должна принадлежать банку-отправителю");
    }

    private Path data(String file) {
        // Plugin files sit under plugins/BankSystem inside the temporary server folder.
        return new File(folder, "plugins/BankSystem/" + file).toPath();
    }
}
