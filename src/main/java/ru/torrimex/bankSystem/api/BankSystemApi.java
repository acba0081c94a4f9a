/*
 * Declares a versioned entry point that starts a hack challenge and reports its outcome through a
 * callback.
 */
package ru.torrimex.bankSystem.api;

import java.util.function.Consumer;

import org.bukkit.entity.Player;

public interface BankSystemApi {
    int API_VERSION = 1;

    int apiVersion();

    String mainResourceId();

    boolean startHack(Player player, HackChallenge challenge, Consumer<HackOutcome> callback);
}
