/*
 * Builds a gray item name from the custom display name or, without one, the material name
 * title-cased: DIAMOND_SWORD becomes "Diamond_sword", then "Diamond sword".
 */
package dev.lone.serverbooster.Utils;

import org.apache.commons.lang.WordUtils;
import org.bukkit.ChatColor;
import org.bukkit.inventory.ItemStack;

public class ItemNameUtils {

	public static String getColoredItemName(ItemStack stack) {
		String itemName = "";
		if (!stack.hasItemMeta() || !stack.getItemMeta().hasDisplayName()) {
			itemName = ChatColor.GRAY
					+ WordUtils.capitalizeFully(stack.getType().toString()).replace("_", " ");
		} else {
			itemName = ChatColor.GRAY + stack.getItemMeta().getDisplayName();
		}

		return itemName;
	}

}
