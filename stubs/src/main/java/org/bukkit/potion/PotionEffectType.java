// Stand-in for the Bukkit server API: a kind of potion effect.
package org.bukkit.potion;

public final class PotionEffectType {
    public static final PotionEffectType INVISIBILITY = new PotionEffectType();

    private PotionEffectType() {
    }
}
