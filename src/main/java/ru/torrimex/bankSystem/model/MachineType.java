/*
 * Machine kinds, each carrying the config key that parse also accepts.
 */
package ru.torrimex.bankSystem.model;

public enum MachineType {
    ATM("atm"),
    CASH_REGISTER("cash-register"),
    VENDING("vending");

    private final String configKey;

    MachineType(String configKey) {
        this.configKey = configKey;
    }

    public String configKey() {
        return configKey;
    }

    /**
     * Matches the constant name or the config key, ignoring case, so "CASH_REGISTER" and
     * "cash-register" both resolve; null or unknown input gives null.
     */
    public static MachineType parse(String value) {
        if (value == null) {
            return null;
        }
        for (MachineType type : values()) {
            if (type.name().equalsIgnoreCase(value) || type.configKey.equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }
}
