/*
 * Describes a hack minigame: grid rows, panel count, time limit, title and item labels, with
 * defaults for the labels.
 */
package ru.torrimex.bankSystem.api;

public record HackChallenge(
        int rows,
        int panels,
        long timeoutSeconds,
        String title,
        String activeItemName,
        String completeItemName
) {
    public HackChallenge(int rows, int panels, long timeoutSeconds, String title) {
        this(rows, panels, timeoutSeconds, title, "§cВзломать", "§aГотово");
    }

    /**
     * Rows are clamped first and panels use the clamped value, so rows 8 with panels 100 become 6
     * and 54; null or blank texts fall back to defaults.
     */
    public HackChallenge {
        rows = Math.max(1, Math.min(6, rows));
        panels = Math.max(1, Math.min(rows * 9, panels));
        timeoutSeconds = Math.max(1L, timeoutSeconds);
        title = title == null || title.isBlank() ? "Взлом" : title;
        activeItemName = activeItemName == null || activeItemName.isBlank() ? "§cВзломать" : activeItemName;
        completeItemName = completeItemName == null || completeItemName.isBlank() ? "§aГотово" : completeItemName;
    }
}
