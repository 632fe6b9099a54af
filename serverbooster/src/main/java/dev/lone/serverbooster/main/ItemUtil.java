/*
 * Static helpers over Bukkit ItemStacks. They check pickaxe types and inventory state, query
 * enchantments, and edit the display name, lore and flags. Edits follow the same pattern: read the
 * meta, change it, then write it back with setItemMeta. Durability is handled in two ways: the
 * Damageable meta paths (damageItem, applyDamage, repair and restore) and the legacy
 * getDurability/setDurability calls. damageItem and applyDamage first roll canTakeDamage, which
 * uses Colorizer.randomInt to model Unbreaking, and damageItem also fires a PlayerItemDamageEvent.
 */
package dev.lone.serverbooster.main;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemUtil {

    public static boolean isTopInventorySlot(InventoryClickEvent event) {
        // Raw slots number the top inventory first. In a 27-slot chest, raw slots 0-26 are the top
        // and 27 and above belong to the player inventory.
        return event.getRawSlot() < event.getView().getTopInventory().getSize();
    }

    public static String formatMaterialName(Material material) {
        // Only the first character stays upper case, and underscores are kept: DIAMOND_PICKAXE
        // becomes "Diamond_pickaxe".
        return (material.toString().substring(0, 1) + material.toString().substring(1).toLowerCase());
    }

    public static boolean isInventoryFull(Player player) {
        // firstEmpty returns -1 when no storage slot is empty. A partly filled stack that could
        // still take more items does not count as room.
        return player.getInventory().firstEmpty() == -1;
    }

    public static boolean isPickaxe(ItemStack item) {
        return item.getType() == Material.WOODEN_PICKAXE ||
                item.getType() == Material.GOLDEN_PICKAXE ||
                item.getType() == Material.STONE_PICKAXE ||
                item.getType() == Material.IRON_PICKAXE ||
                item.getType() == Material.DIAMOND_PICKAXE;
    }

    public static boolean isNonWoodenPickaxe(ItemStack item, boolean onlyValidPickaxes) {
        // When true, a wooden pickaxe is rejected. When false, this is the same as isPickaxe.
        if (onlyValidPickaxes) {
            return item.getType() == Material.GOLDEN_PICKAXE ||
                    item.getType() == Material.STONE_PICKAXE ||
                    item.getType() == Material.IRON_PICKAXE ||
                    item.getType() == Material.DIAMOND_PICKAXE;
        } else {
            return isPickaxe(item);
        }
    }


    public static boolean hasSilkTouch(ItemStack item) {
        if (item.hasItemMeta() && item.getItemMeta().hasEnchants()) {
            return item.getEnchantments().containsKey(Enchantment.SILK_TOUCH);
        }
        return false;
    }

    public static boolean hasEnchantment(ItemStack item, Enchantment enchantment) {
        if (item.hasItemMeta() && item.getItemMeta().hasEnchants()) {
            return item.getItemMeta().hasEnchant(enchantment);
        }
        return false;
    }

    public static int getEnchantLevel(ItemStack item, Enchantment enchantment) {
        return item.getItemMeta().getEnchantLevel(enchantment);
    }

    public static boolean hasEnchantments(ItemStack item) {
        if (item.hasItemMeta() && item.getItemMeta().hasEnchants()) {
            return item.getEnchantments().size() > 0;
        }
        return false;
    }

    public static void setDisplayName(ItemStack item, String userName) {
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(userName);
        item.setItemMeta(meta);
    }

    public static void setLore(ItemStack item, List<String> lore) {
        ItemMeta meta = item.getItemMeta();
        meta.setLore(lore);
        item.setItemMeta(meta);
    }

    public static void clearLore(ItemStack item) {
        setLore(item, new ArrayList<>());
    }

    /**
     * When preserveOldLore is true, the new lines are appended after the existing lore, starting
     * from an empty list if the item had none. When false, the old lore is replaced.
     */
    public static void setLore(ItemStack item, List<String> lore, boolean preserveOldLore) {
        ItemMeta meta = item.getItemMeta();
        if (preserveOldLore) {
            List<String> actualLore = meta.getLore();
            if (actualLore == null) actualLore = new ArrayList<>();
            actualLore.addAll(lore);
            lore = actualLore;
        }
        meta.setLore(lore);
        item.setItemMeta(meta);
    }

    public static void addLoreLine(ItemStack item, String value) {
        List<String> lore = new ArrayList<>();
        // The hasItemMeta and hasLore checks keep an item with no lore on the fresh empty list.
        if (item.hasItemMeta() && item.getItemMeta().hasLore()) lore = item.getItemMeta().getLore();
        lore.add(value);

        ItemMeta meta = item.getItemMeta();
        meta.setLore(lore);
        item.setItemMeta(meta);
    }

    public static void removeLoreLine(ItemStack item, String value) {
        List<String> lore = new ArrayList<>();
        if (item.hasItemMeta() && item.getItemMeta().hasLore()) lore = item.getItemMeta().getLore();
        // Removes only the first line equal to value. If no line matches, the lore is written back
        // unchanged.
        lore.remove(value);

        ItemMeta meta = item.getItemMeta();
        meta.setLore(lore);
        item.setItemMeta(meta);
    }

    public static void addLoreLines(ItemStack item, List<String> values) {
        List<String> lore = new ArrayList<>();
        if (item.hasItemMeta() && item.getItemMeta().hasLore()) lore = item.getItemMeta().getLore();

        for (String value : values) {
            lore.add(value);
        }

        ItemMeta meta = item.getItemMeta();
        meta.setLore(lore);
        item.setItemMeta(meta);
    }

    public static void hideAttributes(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
    }

    public static void consumeMainHandItem(Player player) {
        // Takes one item from the main-hand stack, but only when the hand holds a non-air stack
        // with at least one item.
        if (player.getInventory().getItemInMainHand() != null && player.getInventory().getItemInMainHand().getType() != Material.AIR && player.getInventory().getItemInMainHand().getAmount() > 0 && player.getInventory().getItemInMainHand().getAmount() - 1 >= 0) {
            player.getInventory().getItemInMainHand().setAmount(player.getInventory().getItemInMainHand().getAmount() - 1);
        }
    }

    public static void consumeOffHandItem(Player player) {
        if (player.getInventory().getItemInOffHand() != null && player.getInventory().getItemInOffHand().getType() != Material.AIR && player.getInventory().getItemInOffHand().getAmount() > 0 && player.getInventory().getItemInOffHand().getAmount() - 1 >= 0) {
            player.getInventory().getItemInOffHand().setAmount(player.getInventory().getItemInOffHand().getAmount() - 1);
        }
    }

    public static void consumeItem(ItemStack item) {
        if (item != null && item.getType() != Material.AIR && item.getAmount() > 0 && item.getAmount() - 1 >= 0) {
            item.setAmount(item.getAmount() - 1);
        }
    }

    public static ItemStack damageItem(Player player, ItemStack item, int value) {
        if (!(item.getItemMeta() instanceof Damageable)) {
            return item;
        }
        // A failed Unbreaking roll leaves the item untouched and returns it as if it had been
        // damaged.
        if (!canTakeDamage(item)) {
            return item;
        }

        Damageable meta = (Damageable) item.getItemMeta();
        // Damage that would push past the material's maximum is refused. For example, with a
        // maximum of 250, current damage 245 and value 10, the total is 255, which is over 250, so
        // the item is returned unchanged.
        if (value + meta.getDamage() > item.getType().getMaxDurability()) {
            return item;
        }

        meta.setDamage((short) (value + meta.getDamage()));
        item.setItemMeta((ItemMeta) meta);

        if (meta.getDamage() > item.getType().getMaxDurability()) {
            item.setType(Material.AIR);
        }

        // Other listeners are told about the damage only after it has already been written to the
        // item.
        PlayerItemDamageEvent event = new PlayerItemDamageEvent(player, item, value);
        Bukkit.getPluginManager().callEvent(event);

        return item;
    }

    public static ItemStack applyDamage(ItemStack stack, int value) {
        if (!(stack.getItemMeta() instanceof Damageable)) {
            return stack;
        }
        if (!canTakeDamage(stack)) {
            return stack;
        }

        Damageable itemMeta = (Damageable) stack.getItemMeta();
        // Unlike damageItem, this has no upper cap. If the total exceeds the maximum, the stack
        // becomes AIR: a maximum of 59 with damage 59 and value 1 gives 60, which is over 59.
        itemMeta.setDamage((short) (value + itemMeta.getDamage()));
        stack.setItemMeta((ItemMeta) itemMeta);

        if (itemMeta.getDamage() > stack.getType().getMaxDurability()) {
            stack.setType(Material.AIR);
        }
        return stack;
    }

    public static int getRemainingDurability(ItemStack item) {
        if (!(item.getItemMeta() instanceof Damageable)) {
            // -1 means the item has no damage meta at all.
            return -1;
        }

        Damageable meta = (Damageable) item.getItemMeta();
        // Remaining durability is the maximum minus the damage: 250 - 40 = 210.
        return item.getType().getMaxDurability() - meta.getDamage();
    }

    public static int getMaxDurability(ItemStack item) {
        return item.getType().getMaxDurability();
    }

    public static ItemStack setRemainingDurability(ItemStack item, int remDura) {
        if (!(item.getItemMeta() instanceof Damageable)) {
            return item;
        }
        Damageable meta = (Damageable) item.getItemMeta();
        // Damage is the maximum minus the requested remaining amount, so passing the maximum gives
        // 0 damage, which is a full item.
        meta.setDamage(item.getType().getMaxDurability() - remDura);
        item.setItemMeta((ItemMeta) meta);
        return item;
    }

    public static ItemStack repairItem(ItemStack item) {
        if (!(item.getItemMeta() instanceof Damageable)) {
            return item;
        }
        Damageable meta = (Damageable) item.getItemMeta();
        meta.setDamage(0);
        item.setItemMeta((ItemMeta) meta);
        return item;
    }

    public static ItemStack applyDamageByOne(ItemStack item) {
        return applyDamage(item, 1);
    }

    public static void damageMainHandItem(Player player) {
        if (!canTakeDamage(player.getInventory().getItemInMainHand())) return;
        // Uses the legacy durability value rather than the Damageable meta. Nothing here turns the
        // item to AIR at the limit.
        player.getInventory().getItemInMainHand().setDurability((short) (1 + player.getInventory().getItemInMainHand().getDurability()));
    }

    public static void incrementDurabilityByOne(ItemStack item) {
        incrementDurability(item, 1);
    }

    public static void incrementDurability(ItemStack item, int value) {
        item.setDurability((short) (value + item.getDurability()));
    }

    /**
     * Precondition: the meta must be Damageable, or the cast throws ClassCastException. The same
     * holds for setDamage, getDamage and isBroken.
     */
    public static ItemStack restoreDurability(ItemStack item, double value) {
        Damageable meta = (Damageable) item.getItemMeta();
        // value is cut to a short before it is subtracted, so 2.9 restores 2 points.
        meta.setDamage(meta.getDamage() - (short) value);
        item.setItemMeta((ItemMeta) meta);
        return item;
    }

    public static ItemStack restoreOneDurability(ItemStack item) {
        return restoreDurability(item, 1);
    }

    public static void setDamage(ItemStack item, double value) {
        Damageable meta = (Damageable) item.getItemMeta();
        meta.setDamage((short) value);
        item.setItemMeta((ItemMeta) meta);
    }

    public static double getDamage(ItemStack item) {
        return ((Damageable) item.getItemMeta()).getDamage();
    }

    public static boolean isBroken(ItemStack item) {
        // Broken means damage strictly above the maximum. Damage equal to the maximum still counts
        // as unbroken.
        return ((Damageable) item.getItemMeta()).getDamage() > item.getType().getMaxDurability();
    }

    public static ItemStack setUnbreakable(ItemStack item, boolean unbreakable) {
        ItemMeta meta = item.getItemMeta();
        meta.setUnbreakable(unbreakable);
        item.setItemMeta(meta);
        return item;
    }

    public static boolean canTakeDamage(ItemStack item) {
        if (item.getItemMeta().hasEnchant(Enchantment.DURABILITY)) {
            // Unbreaking level L gives L + 1 equally likely rolls, and only a roll of 1 lets
            // damage through. For example, level 3 allows damage 1 time in 4.
            double chance = Colorizer.randomInt(1, 1 + item.getItemMeta().getEnchantLevel(Enchantment.DURABILITY));
            if (chance == 1) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public static ItemStack getMainHandItem(Player player) {
        return player.getInventory().getItemInMainHand();
    }

    public static String getDisplayName(ItemStack item) {
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            return item.getItemMeta().getDisplayName();
        } else {
            return null;
        }
    }

    public static boolean isSameItem(ItemStack itemStack1, ItemStack itemStack2) {
        // isSimilar ignores the stack amount. The two items then also need meta whose string forms
        // match, so two similar items that both lack meta return false.
        if (!itemStack1.isSimilar(itemStack2)) return false;

        if (itemStack1.hasItemMeta() && itemStack2.hasItemMeta()) {
            return itemStack1.getItemMeta().toString().equals(itemStack2.getItemMeta().toString());
        } else {
            return false;
        }
    }
}
