// Stand-in for the Bukkit API's Inventory: the members the plugin calls.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    int getSize();

    int firstEmpty();

    ItemStack[] getContents();
}
