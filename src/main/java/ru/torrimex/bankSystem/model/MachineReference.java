/*
 * Pairs a machine id with its machine type.
 */
package ru.torrimex.bankSystem.model;

import java.util.UUID;

public record MachineReference(UUID id, MachineType type) {
}
