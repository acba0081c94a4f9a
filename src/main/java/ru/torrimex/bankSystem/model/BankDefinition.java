/*
 * Immutable bank entry: id, display name and permission string.
 */
package ru.torrimex.bankSystem.model;

public record BankDefinition(String id, String displayName, String bankerPermission) {}
