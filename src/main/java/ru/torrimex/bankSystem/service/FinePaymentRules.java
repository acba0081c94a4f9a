/*
 * Static fine arithmetic: the part of a stack that still counts toward a fine, and the police
 * share at a whole percent, rounded down.
 */
package ru.torrimex.bankSystem.service;

public final class FinePaymentRules {
    private FinePaymentRules() {
    }

    public static int selectedFromStack(long selectedAmount, long fineAmount, int stackAmount) {
        // With 40 of 100 selected and a stack of 64, 60 more count.
        return (int) Math.min(stackAmount, fineAmount - selectedAmount);
    }

    public static long policePayout(long fineAmount, int percent) {
        return fineAmount * percent / 100L;
    }
}
