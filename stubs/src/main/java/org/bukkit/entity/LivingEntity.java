// Stand-in for the Bukkit server API: an entity with AI, collision and potion effects.
package org.bukkit.entity;

import org.bukkit.potion.PotionEffect;

public interface LivingEntity extends Entity {
    void setAI(boolean ai);

    void setCollidable(boolean collidable);

    void setRemoveWhenFarAway(boolean remove);

    boolean addPotionEffect(PotionEffect effect);
}
