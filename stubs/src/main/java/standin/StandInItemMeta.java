// Stand-in host: item meta (display name, lore, custom model data, glint, persistent data, skull owner).
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;

import standin.world.PersistentData;

public class StandInItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private Boolean glint;
    protected UUID owner;
    private PersistentData data = new PersistentData();

    public static StandInItemMeta of(Material type) {
        // Only PLAYER_HEAD gets skull meta here, while Bukkit also gives a SkullMeta for the other
        // head and skull materials.
        return type == Material.PLAYER_HEAD ? new Skull() : new StandInItemMeta();
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public void setCustomModelData(Integer data) {
        customModelData = data;
    }

    @Override
    public void setEnchantmentGlintOverride(Boolean override) {
        glint = override;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public boolean isEmpty() {
        return equals(of(Material.PLAYER_HEAD)) || equals(new StandInItemMeta());
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new IllegalStateException(exception);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInItemMeta meta && meta.getClass() == getClass()
                && Objects.equals(displayName, meta.displayName) && Objects.equals(lore, meta.lore)
                && Objects.equals(customModelData, meta.customModelData) && Objects.equals(glint, meta.glint)
                && Objects.equals(owner, meta.owner) && data.equals(meta.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, customModelData, glint, owner, data);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        if (displayName != null) {
            text.append(" \"").append(displayName).append('"');
        }
        if (lore != null) {
            text.append(" [").append(String.join(" | ", lore)).append(']');
        }
        if (customModelData != null) {
            text.append(" cmd=").append(customModelData);
        }
        if (Boolean.TRUE.equals(glint)) {
            text.append(" glint");
        }
        if (owner != null) {
            text.append(" owner=").append(Bukkit.getOfflinePlayer(owner).getName());
        }
        return text.toString();
    }

    public Map<String, Object> serialize() {
        // Unlike Bukkit, no meta-type entry is written and null fields are left out; deserialize
        // takes the kind of meta from its Material argument instead.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("display-name", displayName);
        result.put("lore", lore);
        result.put("custom-model-data", customModelData);
        result.put("enchantment-glint-override", glint);
        result.put("skull-owner", owner == null ? null : owner.toString());
        result.put("PublicBukkitValues", data.equals(new PersistentData()) ? null : data.serialize());
        result.values().removeIf(Objects::isNull);
        return result;
    }

    public static StandInItemMeta deserialize(Material type, Map<?, ?> values) {
        StandInItemMeta meta = of(type);
        meta.displayName = (String) values.get("display-name");
        meta.lore = values.get("lore") instanceof List<?> list ? list.stream().map(String::valueOf).toList() : null;
        meta.customModelData = (Integer) values.get("custom-model-data");
        meta.glint = (Boolean) values.get("enchantment-glint-override");
        meta.owner = values.get("skull-owner") == null ? null : UUID.fromString((String) values.get("skull-owner"));
        if (values.get("PublicBukkitValues") instanceof Map<?, ?> data) {
            meta.data = PersistentData.deserialize(data);
        }
        return meta;
    }

    static final class Skull extends StandInItemMeta implements SkullMeta {
        @Override
        public boolean setOwningPlayer(OfflinePlayer player) {
            owner = player == null ? null : player.getUniqueId();
            return true;
        }

        @Override
        public Skull clone() {
            return (Skull) super.clone();
        }
    }
}
