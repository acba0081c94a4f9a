// Stand-in host: persistent data of entities, block states and item meta.
package standin.world;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class PersistentData implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // Stores the complex value itself rather than its primitive form, and accepts null, which
        // Bukkit rejects.
        values.put(key, type.getComplexType().cast(value));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value != null && !type.getComplexType().isInstance(value)) {
            throw new IllegalArgumentException(key + " holds another type");
        }
        return type.getComplexType().cast(value);
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        // Matches on the stored value's complex type, where Bukkit compares primitive types.
        return type.getComplexType().isInstance(values.get(key));
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    public PersistentData copy() {
        PersistentData copy = new PersistentData();
        copy.values.putAll(values);
        return copy;
    }

    /** Key to value (text or byte) for YAML; read back by deserialize. */
    public Map<String, Object> serialize() {
        Map<String, Object> result = new LinkedHashMap<>();
        values.forEach((key, value) -> result.put(key.toString(), value));
        return result;
    }

    public static PersistentData deserialize(Map<?, ?> map) {
        PersistentData data = new PersistentData();
        map.forEach((key, value) -> {
            String[] parts = key.toString().split(":", 2);
            data.values.put(new NamespacedKey(parts[0], parts[1]),
                    value instanceof Number number ? (Object) number.byteValue() : value.toString());
        });
        return data;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PersistentData that && values.equals(that.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
