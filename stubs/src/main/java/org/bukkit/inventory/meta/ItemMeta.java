// Stand-in for the Bukkit API's ItemMeta: the members the plugin calls.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    boolean hasLore();

    List<String> getLore();

    void setLore(List<String> lore);

    boolean hasEnchants();

    boolean hasEnchant(Enchantment enchantment);

    int getEnchantLevel(Enchantment enchantment);

    void addItemFlags(ItemFlag... flags);

    void setUnbreakable(boolean unbreakable);

    ItemMeta clone();
}
