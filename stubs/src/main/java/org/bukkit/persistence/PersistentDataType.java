// Stand-in for the Bukkit API's PersistentDataType: the primitive types the plugin stores.
package org.bukkit.persistence;

public final class PersistentDataType<T> {
    public static final PersistentDataType<Byte> BYTE = new PersistentDataType<>(Byte.class);
    public static final PersistentDataType<Integer> INTEGER = new PersistentDataType<>(Integer.class);
    public static final PersistentDataType<String> STRING = new PersistentDataType<>(String.class);
    private final Class<T> type;

    private PersistentDataType(Class<T> type) {
        this.type = type;
    }

    public Class<T> getPrimitiveType() {
        return type;
    }
}
