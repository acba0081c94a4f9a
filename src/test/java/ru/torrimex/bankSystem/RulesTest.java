/*
 * Checks commission quotes, PIN validation and hashing, and fine payment arithmetic against fixed
 * expected values, using the plug-in that the console test base has loaded. Each commission quote
 * is flattened by describe into one string, so every scenario is compared in a single assertion.
 */
package ru.torrimex.bankSystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

import ru.torrimex.bankSystem.model.Account;
import ru.torrimex.bankSystem.model.CommissionQuote;
import ru.torrimex.bankSystem.model.CommissionRule;
import ru.torrimex.bankSystem.repository.CommissionRepository;
import ru.torrimex.bankSystem.service.CommissionService;
import ru.torrimex.bankSystem.service.CurrencyMatcher;
import ru.torrimex.bankSystem.service.FinePaymentRules;
import ru.torrimex.bankSystem.util.PinHasher;

class RulesTest extends ConsoleTestBase {

    @Test
    void commissionQuote() {
        // Takes the first plug-in the manager lists, so the test depends on the bank plug-in
        // coming first.
        JavaPlugin plugin = (JavaPlugin) Bukkit.getPluginManager().getPlugins()[0];
        CommissionRepository rules = new CommissionRepository(plugin);
        CurrencyMatcher currencies = new CurrencyMatcher(plugin);
        // Loads the currency items before any quote. The expected totals show that diamonds count
        // as currency and emeralds pass through uncounted.
        currencies.load();
        CommissionService service = new CommissionService(plugin, rules, currencies);
        Account central = account("central");
        Account trade = account("trade");
        List<ItemStack> mixed = List.of(new ItemStack(Material.DIAMOND, 25), new ItemStack(Material.EMERALD, 5));

        // With no rule from central to trade, the quote is unconfigured at 0 percent. The 25 units
        // come from the diamonds alone, there is no fee, and everything goes to the recipient.
        assertEquals("false 0 25 0 25 [DIAMONDx25, EMERALDx5] []", describe(service.quote(central, trade, mixed)));
        rules.put(new CommissionRule("central", "trade", UUID.randomUUID(), 10));
        // 10 percent of 25 is 2.5. The expected fee of 2 shows the fee rounds down, which leaves
        // 23 diamonds plus the untouched emeralds for the recipient.
        assertEquals("true 10 25 2 23 [DIAMONDx23, EMERALDx5] [DIAMONDx2]", describe(service.quote(central, trade, mixed)));
        // freeQuote ignores rules. The next check shows a rule is one-way, since trade to central
        // still has none.
        assertEquals("false 0 25 0 25 [DIAMONDx25, EMERALDx5] []", describe(service.freeQuote(mixed)));
        assertEquals("false 0 25 0 25 [DIAMONDx25, EMERALDx5] []", describe(service.quote(trade, central, mixed)));
        rules.put(new CommissionRule("trade", "central", UUID.randomUUID(), 50));
        // 50 percent of 130 diamonds is 65 each way. Both the recipient's part and the commission
        // part are regrouped into a stack of 64 and one of 1.
        assertEquals("true 50 130 65 65 [DIAMONDx64, DIAMONDx1] [DIAMONDx64, DIAMONDx1]", describe(service.quote(trade, central,
                List.of(new ItemStack(Material.DIAMOND, 64), new ItemStack(Material.DIAMOND, 64), new ItemStack(Material.DIAMOND, 2)))));
    }

    @Test
    void pinValidationAndVerification() {
        // Only exactly 4 ASCII digits pass, leading zero included. Too short, too long, a letter,
        // a leading space, non-Latin digits and null all fail.
        assertTrue(PinHasher.validPin("0123", 4));
        for (String bad : Arrays.asList("123", "12345", "12a4", " 123", "١٢٣٤", null)) {
            assertFalse(PinHasher.validPin(bad, 4), bad);
        }
        UUID id = UUID.randomUUID();
        // verify needs both the same id and the same PIN. A malformed stored hash gives false
        // instead of throwing. Hashing twice gives different strings, so hashes must be checked
        // with verify rather than compared.
        String hash = PinHasher.hash(id, "1234");
        assertTrue(PinHasher.verify(id, "1234", hash));
        assertFalse(PinHasher.verify(id, "1243", hash));
        assertFalse(PinHasher.verify(UUID.randomUUID(), "1234", hash));
        assertFalse(PinHasher.verify(id, "1234", "broken"));
        assertNotEquals(hash, PinHasher.hash(id, "1234"));
    }

    @Test
    void finePaymentRules() {
        // The expected values fit min(100 - alreadySelected, 64): 64 when nothing is chosen yet,
        // then the remaining 36.
        assertEquals(64, FinePaymentRules.selectedFromStack(0, 100, 64));
        assertEquals(36, FinePaymentRules.selectedFromStack(64, 100, 64));
        // The values fit a percentage rounded down: 10 percent of 19 is 1.9, which becomes 1. A 0
        // percent share pays nothing.
        assertEquals(10, FinePaymentRules.policePayout(100, 10));
        assertEquals(1, FinePaymentRules.policePayout(19, 10));
        assertEquals(0, FinePaymentRules.policePayout(100, 0));
    }

    /**
     * Builds an account in the given bank with fresh random ids. The bank name is what the
     * commission rules above match.
     */
    private static Account account(String bank) {
        return new Account(UUID.randomUUID(), "1", UUID.randomUUID(), "Bob", bank, UUID.randomUUID(), "Alex", 0, null, null, false);
    }

    /**
     * Field order is configured, percent, total, fee, recipient units, recipient stacks,
     * commission stacks.
     */
    private static String describe(CommissionQuote quote) {
        return quote.configured() + " " + quote.percent() + " " + quote.totalUnits() + " " + quote.feeUnits() + " "
                + quote.recipientUnits() + " " + items(quote.recipientItems()) + " " + items(quote.commissionItems());
    }

    private static List<String> items(List<ItemStack> items) {
        // Renders each stack as TYPExAMOUNT, keeping order and keeping equal stacks separate.
        return items.stream().map(item -> item.getType() + "x" + item.getAmount()).toList();
    }
}
