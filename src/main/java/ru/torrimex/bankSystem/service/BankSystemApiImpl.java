/*
 * Implements the public BankSystemApi by forwarding each call to the internal hack-minigame and
 * commission services, holding no state of its own.
 */
package ru.torrimex.bankSystem.service;

import java.util.function.Consumer;

import org.bukkit.entity.Player;

import ru.torrimex.bankSystem.api.BankSystemApi;
import ru.torrimex.bankSystem.api.HackChallenge;
import ru.torrimex.bankSystem.api.HackOutcome;

public final class BankSystemApiImpl implements BankSystemApi {
    private final HackMinigameService hacks;
    private final CommissionService commissions;

    public BankSystemApiImpl(HackMinigameService hacks, CommissionService commissions) {
        this.hacks = hacks;
        this.commissions = commissions;
    }

    @Override
    public int apiVersion() {
        return API_VERSION;
    }

    @Override
    public String mainResourceId() {
        return commissions.mainResourceId();
    }

    @Override
    public boolean startHack(Player player, HackChallenge challenge, Consumer<HackOutcome> callback) {
        // The callback is passed on unchanged and the result of HackMinigameService.start is
        // returned as is.
        return hacks.start(player, challenge, callback);
    }
}
