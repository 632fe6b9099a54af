// Stand-in for the Bukkit API's PersistentDataContainer: typed values under namespaced keys.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <T> void set(NamespacedKey key, PersistentDataType<T> type, T value) {
        values.put(key, value);
    }

    public <T> boolean has(NamespacedKey key, PersistentDataType<T> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    public <T> T get(NamespacedKey key, PersistentDataType<T> type) {
        Object v = values.get(key);
        // A value of another type gives null here, whereas Bukkit's throws
        // IllegalArgumentException.
        return type.getPrimitiveType().isInstance(v) ? type.getPrimitiveType().cast(v) : null;
    }

    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    public Set<NamespacedKey> getKeys() {
        return values.keySet();
    }
}
