// Stand-in for the Bukkit API's ItemMeta: the members the plugin calls.
package org.bukkit.inventory.meta;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    ItemMeta clone();
}
