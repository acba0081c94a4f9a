/*
 * Kinds of bank menu, stored in BankMenuHolder to tell them apart.
 */
package ru.torrimex.bankSystem.gui;

public enum MenuType {
    MAIN, DEPOSIT, WITHDRAW, TRANSFER_PLAYERS, TRANSFER_ACCOUNTS, TRANSFER_ITEMS
}
