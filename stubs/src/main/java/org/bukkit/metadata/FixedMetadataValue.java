// Stand-in for the Bukkit API's FixedMetadataValue.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {
    private final Plugin plugin;
    private final Object value;

    public FixedMetadataValue(Plugin plugin, Object value) {
        this.plugin = plugin;
        this.value = value;
    }

    public Object value() {
        return value;
    }

    /**
     * Gives 0 for a numeric string here, whereas Bukkit's parses it.
     */
    public int asInt() {
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public boolean asBoolean() {
        return value instanceof Boolean ? (Boolean) value : false;
    }

    public String asString() {
        return String.valueOf(value);
    }

    public Plugin getOwningPlugin() {
        return plugin;
    }
}
