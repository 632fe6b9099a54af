// Stand-in for the Bukkit API's ItemStack: type, amount, display name and enchantments.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private String displayName;
    private Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public ItemStack(Material type) {
        this(type, 1);
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return new LinkedHashMap<>(enchantments);
    }

    public int removeEnchantment(Enchantment enchantment) {
        Integer level = enchantments.remove(enchantment);
        return level == null ? 0 : level;
    }

    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        enchantments.put(enchantment, level);
    }

    public boolean hasItemMeta() {
        return displayName != null || !enchantments.isEmpty();
    }

    public ItemMeta getItemMeta() {
        return new Meta(displayName, enchantments);
    }

    public boolean setItemMeta(ItemMeta meta) {
        displayName = meta == null ? null : meta.getDisplayName();
        return true;
    }

    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(other.displayName, displayName)
                && other.enchantments.equals(enchantments);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.enchantments = new LinkedHashMap<>(enchantments);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + "}";
    }

    private static final class Meta implements ItemMeta {
        private String name;
        private final Map<Enchantment, Integer> enchants;

        Meta(String name, Map<Enchantment, Integer> enchants) {
            this.name = name;
            this.enchants = new LinkedHashMap<>(enchants);
        }

        public boolean hasEnchant(Enchantment enchantment) {
            return enchants.containsKey(enchantment);
        }

        public boolean hasDisplayName() {
            return name != null;
        }

        public String getDisplayName() {
            return name;
        }

        public void setDisplayName(String name) {
            this.name = name;
        }

        public ItemMeta clone() {
            return new Meta(name, enchants);
        }
    }
}
