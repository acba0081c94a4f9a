// Stand-in for the Bukkit server API: a slime, sized.
package org.bukkit.entity;

public interface Slime extends LivingEntity {
    void setSize(int size);
}
