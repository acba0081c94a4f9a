/*
 * Commission rule between two banks; ids are lower-cased in the root locale, so "Alpha" to "beta"
 * keys as alpha->beta.
 */
package ru.torrimex.bankSystem.model;

import java.util.Locale;
import java.util.UUID;

public record CommissionRule(String sourceBankId, String targetBankId, UUID commissionAccountId,
                             int percent) {
    public CommissionRule {
        sourceBankId = sourceBankId.toLowerCase(Locale.ROOT);
        targetBankId = targetBankId.toLowerCase(Locale.ROOT);
    }

    public String key() {
        return sourceBankId + "->" + targetBankId;
    }
}
