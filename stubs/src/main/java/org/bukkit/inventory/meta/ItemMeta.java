// Stand-in for the Bukkit API's ItemMeta: the members the plugin calls.
package org.bukkit.inventory.meta;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    boolean hasEnchant(org.bukkit.enchantments.Enchantment enchantment);

    ItemMeta clone();
}
