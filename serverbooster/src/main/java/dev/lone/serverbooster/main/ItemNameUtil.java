/*
 * Builds a gray display label for an item: the custom display name if one is set, otherwise the
 * material name in readable form.
 */
package dev.lone.serverbooster.main;

import org.apache.commons.lang.WordUtils;
import org.bukkit.ChatColor;
import org.bukkit.inventory.ItemStack;

public class ItemNameUtil {

    public static String getItemDisplayName(ItemStack item) {
        String itemName = "";
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            itemName = ChatColor.GRAY + item.getItemMeta().getDisplayName();
        } else {
            // capitalizeFully treats only whitespace as a word break, so "DIAMOND_SWORD" becomes
            // "Diamond_sword" and then "Diamond sword".
            itemName = ChatColor.GRAY + WordUtils.capitalizeFully(item.getType().toString()).replace("_", " ");
        }
        return itemName;
    }
}
