/*
 * Reads and changes item stacks for the rest of the plugin: names, lore, enchantment checks, stack
 * counts and wear, plus inventory helpers. Each meta change follows the same order, get the meta,
 * change it, write it back with setItemMeta, since the stack sees nothing until the write. Wear is
 * kept in the Damageable meta's damage counter, where 0 is new and values above the material's
 * maximum count as broken; damageItem, applyDamage and damageMainHandItem first ask
 * shouldConsumeDurability, so Unbreaking can skip the wear.
 */
package dev.lone.serverbooster.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.WordUtils;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemUtils {
	public static boolean isTopInventoryClick(InventoryClickEvent e) {
		// Raw slots number the top inventory first, so a raw slot below its size is in the top; a
		// 27-slot chest owns raw slots 0 to 26. A click outside the window has a negative slot.
		return e.getRawSlot() >= 0 && e.getRawSlot() < e.getView().getTopInventory().getSize();
	}

	public static String formatMaterialName(Material material) {
		// Keeps the first letter and lowercases the rest, underscores included: IRON_PICKAXE
		// becomes "Iron_pickaxe".
		return material.toString().substring(0, 1) + material.toString().substring(1).toLowerCase();
	}

	public static boolean isInventoryFull(Player player) {
		// firstEmpty is -1 only when no slot is empty, so a partly filled stack that could still
		// take items does not prevent a full result.
		return player.getInventory().firstEmpty() == -1;
	}

	public static boolean isPickaxe(ItemStack itemStack) {
		return itemStack.getType() == Material.WOODEN_PICKAXE || itemStack.getType() == Material.GOLDEN_PICKAXE
				|| itemStack.getType() == Material.STONE_PICKAXE || itemStack.getType() == Material.IRON_PICKAXE
				|| itemStack.getType() == Material.DIAMOND_PICKAXE;
	}

	public static boolean isPickaxeOfTier(ItemStack itemStack, boolean minimumTierGold) {
		// true leaves out only the wooden pickaxe; false accepts any of the five tiers via
		// isPickaxe.
		if (minimumTierGold) {
			return itemStack.getType() == Material.GOLDEN_PICKAXE || itemStack.getType() == Material.STONE_PICKAXE
					|| itemStack.getType() == Material.IRON_PICKAXE
					|| itemStack.getType() == Material.DIAMOND_PICKAXE;
		}
		return isPickaxe(itemStack);
	}

	public static boolean hasSilkTouch(ItemStack i) {
		if (i.hasItemMeta() && i.getItemMeta().hasEnchants()) {
			return i.getEnchantments().containsKey(Enchantment.SILK_TOUCH);
		} else {
			return false;
		}
	}

	public static boolean hasEnchant(ItemStack i, Enchantment e) {
		if (i.hasItemMeta() && i.getItemMeta().hasEnchants()) {
			return i.getItemMeta().hasEnchant(e);
		} else {
			return false;
		}
	}

	/**
	 * Reads the meta without a hasItemMeta check, unlike hasEnchant.
	 */
	public static int getEnchantLevel(ItemStack i, Enchantment e) {
		return i.getItemMeta().getEnchantLevel(e);
	}

	public static boolean hasAnyEnchant(ItemStack i) {
		if (i.hasItemMeta() && i.getItemMeta().hasEnchants()) {
			return i.getEnchantments().size() > 0;
		} else {
			return false;
		}
	}

	public static void setDisplayName(ItemStack stack, String name) {
		ItemMeta meta = stack.getItemMeta();
		meta.setDisplayName(name);
		stack.setItemMeta(meta);

	}

	public static void setLore(ItemStack item, List<String> lore) {
		ItemMeta meta = item.getItemMeta();
		meta.setLore(lore);
		item.setItemMeta(meta);
	}

	public static void clearLore(ItemStack item) {
		List<String> lore = new ArrayList<>();
		setLore(item, lore);
	}

	public static void applyLore(ItemStack stack, List<String> add, boolean keepOldLore) {
		ItemMeta meta = stack.getItemMeta(); // reference meta
		List<String> loreToSet = add;

		// With keepOldLore the new lines go after the existing ones; without it the given list
		// replaces the lore outright.
		if (keepOldLore) {
			List<String> oldLore = meta.getLore();
			if (oldLore == null) {
				oldLore = new ArrayList<>();
			}
			oldLore.addAll(add);
			loreToSet = oldLore;
		}

		meta.setLore(loreToSet);
		stack.setItemMeta(meta); // apply ItemMeta
	}

	public static void addLoreLine(ItemStack i, String line) {
		List<String> lore = new ArrayList<>();
		// An item without lore starts from an empty list, so the line becomes the first one.
		if (i.hasItemMeta() && i.getItemMeta().hasLore()) {
			lore = i.getItemMeta().getLore();
		}
		lore.add(line);
		ItemMeta im = i.getItemMeta();
		im.setLore(lore);
		i.setItemMeta(im);

	}

	public static void removeLoreLine(ItemStack i, String line) {
		List<String> lore = new ArrayList<>();
		if (i.hasItemMeta() && i.getItemMeta().hasLore()) {
			lore = i.getItemMeta().getLore();
		}
		// Removes only the first line equal to the text; with no match the lore is written back
		// unchanged.
		lore.remove(line);
		ItemMeta im = i.getItemMeta();
		im.setLore(lore);
		i.setItemMeta(im);

	}

	public static void addLoreLines(ItemStack i, List<String> lines) {
		List<String> lore = new ArrayList<>();
		if (i.hasItemMeta() && i.getItemMeta().hasLore()) {
			lore = i.getItemMeta().getLore();
		}
		for (String line : lines) {
			lore.add(line);
		}
		ItemMeta im = i.getItemMeta();
		im.setLore(lore);
		i.setItemMeta(im);

	}

	public static void hideAttributes(ItemStack stack) {
		ItemMeta im = stack.getItemMeta();
		im.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
		stack.setItemMeta(im);
	}

	public static void consumeMainHandItem(Player player) {
		// Null, air and stacks with no items are left alone; otherwise the amount drops by one, so
		// a single item reaches 0.
		if (player.getInventory().getItemInMainHand() == null
				|| player.getInventory().getItemInMainHand().getType() == Material.AIR
				|| player.getInventory().getItemInMainHand().getAmount() <= 0
				|| player.getInventory().getItemInMainHand().getAmount() - 1 < 0) {
			return;
		}
		player.getInventory().getItemInMainHand().setAmount(player.getInventory().getItemInMainHand().getAmount() - 1);

	}

	public static void consumeOffHandItem(Player player) {
		if (player.getInventory().getItemInOffHand() == null
				|| player.getInventory().getItemInOffHand().getType() == Material.AIR
				|| player.getInventory().getItemInOffHand().getAmount() <= 0
				|| player.getInventory().getItemInOffHand().getAmount() - 1 < 0) {
			return;
		}
		player.getInventory().getItemInOffHand().setAmount(player.getInventory().getItemInOffHand().getAmount() - 1);

	}

	public static void consumeItem(ItemStack itemStack) {
		if (itemStack == null || itemStack.getType() == Material.AIR || itemStack.getAmount() <= 0
				|| itemStack.getAmount() - 1 < 0) {
			return;
		}
		itemStack.setAmount(itemStack.getAmount() - 1);

	}

	public static ItemStack damageItem(Player player, ItemStack item, int damage) {
		if (!(item.getItemMeta() instanceof Damageable)) {
			return item;
		}

		// check if player will consume durability on item by break, or keep durability
		// by enchant chance
		if (!shouldConsumeDurability(item)) {
			return item;
		}

		Damageable meta = (Damageable) item.getItemMeta();

		// Damage that would pass the material's maximum is not applied at all: with a maximum of
		// 250 and 249 already taken, 1 more brings it to 250 and is stored, but 2 more are
		// ignored.
		if (!(damage + meta.getDamage() > item.getType().getMaxDurability())) {
			meta.setDamage((short) (damage + meta.getDamage()));
			item.setItemMeta((ItemMeta) meta);
			if (meta.getDamage() > item.getType().getMaxDurability()) {
				item.setType(Material.AIR);
			}
			// The event is fired after the new damage is stored, and its cancelled flag is not
			// read.
			PlayerItemDamageEvent e = new PlayerItemDamageEvent(player, item, damage);
			Bukkit.getPluginManager().callEvent(e);
		}

		return item;
	}

	public static ItemStack applyDamage(ItemStack item, int damage) {
		if (!(item.getItemMeta() instanceof Damageable)) {
			return item;
		}

		// check if player will consume durability on item by break, or keep durability
		// by enchant chance
		if (!shouldConsumeDurability(item)) {
			return item;
		}

		Damageable meta = (Damageable) item.getItemMeta();

		// Unlike damageItem there is no cap: damage beyond the maximum is stored and the item
		// becomes AIR, so 245 taken plus 10 on a maximum of 250 gives 255 and breaks it.
		meta.setDamage((short) (damage + meta.getDamage()));
		item.setItemMeta((ItemMeta) meta);
		if (meta.getDamage() > item.getType().getMaxDurability()) {
			item.setType(Material.AIR);
		}

		return item;
	}

	public static int getRemainingDurability(ItemStack itemStack) {
		if (!(itemStack.getItemMeta() instanceof Damageable)) {
			return -1;
		}

		Damageable meta = (Damageable) itemStack.getItemMeta();

		// Maximum minus damage taken; non-damageable stacks give -1 instead.
		return itemStack.getType().getMaxDurability() - meta.getDamage();
	}

	public static int getMaxDurability(ItemStack itemStack) {
		return itemStack.getType().getMaxDurability();
	}

	public static ItemStack setRemainingDurability(ItemStack stack, int remainingDurability) {
		if (!(stack.getItemMeta() instanceof Damageable)) {
			return stack;
		}

		Damageable meta = (Damageable) stack.getItemMeta();
		// Remaining 0 stores damage equal to the maximum, which isBroken still reports as not
		// broken since it needs damage above the maximum.
		meta.setDamage(stack.getType().getMaxDurability() - remainingDurability);
		stack.setItemMeta((ItemMeta) meta);

		return stack;
	}

	public static ItemStack repairItem(ItemStack stack) {
		if (!(stack.getItemMeta() instanceof Damageable)) {
			return stack;
		}

		Damageable meta = (Damageable) stack.getItemMeta();
		meta.setDamage(0);
		stack.setItemMeta((ItemMeta) meta);

		return stack;
	}

	public static ItemStack damageItemByOne(ItemStack item) {
		return applyDamage(item, 1);
	}

	public static void damageMainHandItem(Player player) {
		if (!shouldConsumeDurability(player.getInventory().getItemInMainHand())) {
			return;
		}

		// Wears the item through the legacy durability value, which here holds damage taken, so
		// adding 1 brings it one step nearer breaking.
		player.getInventory().getItemInMainHand()
				.setDurability((short) (1 + player.getInventory().getItemInMainHand().getDurability()));
	}

	public static void addOneDurability(ItemStack itemStack) {
		addDurability(itemStack, 1);
	}

	public static void addDurability(ItemStack itemStack, int durability) {
		// Adds to damage taken, not to what is left, so positive values wear the item.
		itemStack.setDurability((short) (durability + itemStack.getDurability()));
	}

	public static ItemStack reduceDamage(ItemStack i, double damage) {
		// The cast to Damageable has no check, so this and setDamage, getDamage and isBroken throw
		// ClassCastException for stacks whose meta is not Damageable.
		Damageable meta = (Damageable) i.getItemMeta();
		// The double is cut to short before subtracting, so 2.9 reduces damage by 2.
		meta.setDamage(meta.getDamage() - (short) damage);
		i.setItemMeta((ItemMeta) meta);
		return i;
	}

	public static ItemStack reduceDamageByOne(ItemStack i) {
		return reduceDamage(i, 1);
	}

	public static void setDamage(ItemStack i, double damage) {
		Damageable meta = (Damageable) i.getItemMeta();
		meta.setDamage((short) damage);
		i.setItemMeta((ItemMeta) meta);
	}

	public static double getDamage(ItemStack i) {
		Damageable meta = (Damageable) i.getItemMeta();
		return meta.getDamage();
	}

	public static boolean isBroken(ItemStack i) {
		Damageable meta = (Damageable) i.getItemMeta();
		return meta.getDamage() > i.getType().getMaxDurability();
	}

	public static ItemStack setUnbreakable(ItemStack stack, boolean unbreakable) {
		ItemMeta meta = stack.getItemMeta();
		meta.setUnbreakable(unbreakable);
		stack.setItemMeta(meta);
		return stack;
	}

	public static boolean shouldConsumeDurability(ItemStack stack) {

		// Unbreaking level 3 rolls 1 to 4 and consumes only on 1, a 25% chance; items without the
		// enchantment always consume.
		if (stack.hasItemMeta() && stack.getItemMeta().hasEnchant(Enchantment.DURABILITY)) {
			// 1 in (level + 1) chance to consume durability
			if (GeneralUtils.randomIntInRange(1,
					1 + stack.getItemMeta().getEnchantLevel(Enchantment.DURABILITY)) == 1) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	public static ItemStack getMainHandItem(Player player) {
		return player.getInventory().getItemInMainHand();
	}

	public static void giveItem(Player p, ItemStack stack) {

		// addItem returns the items that did not fit, keyed by their position in the argument
		// list; each is dropped at the player's location.
		Map<Integer, ItemStack> rest = p.getInventory().addItem(stack);
		rest.forEach((s, itemStack) -> {
			Item dropped = p.getWorld().dropItem(p.getLocation(), itemStack);
			try {
				// setOwner is missing from some server APIs, so the NoSuchMethodError is swallowed
				// and the drop stays ownerless.
				dropped.setOwner(p.getUniqueId());
			} catch (NoSuchMethodError e) {

			}
			// A zero pickup delay lets the drop be collected at once.
			dropped.setPickupDelay(0);
		});

	}

	public static String getItemDisplayName(ItemStack stack) {
		try {
			// getI18NDisplayName is missing from some server APIs; then the gray name built below,
			// custom name or title-cased material, is used instead.
			return stack.getI18NDisplayName();
		} catch (NoSuchMethodError e) {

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

	public static String getCustomDisplayName(ItemStack stack) {
		if (stack.hasItemMeta() && stack.getItemMeta().hasDisplayName()) {
			return stack.getItemMeta().getDisplayName();
		}
		// null means the stack has no custom display name.
		return null;
	}

}
