// Stand-in for the Bukkit server API: the kinds of entity the plug-in and the console use.
package org.bukkit.entity;

public enum EntityType {
    INTERACTION(Interaction.class),
    ITEM_DISPLAY(ItemDisplay.class),
    TEXT_DISPLAY(TextDisplay.class),
    SLIME(Slime.class),
    ITEM(Item.class),
    PLAYER(Player.class);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) {
        this.entityClass = entityClass;
    }

    public Class<? extends Entity> getEntityClass() { return entityClass; }
}
