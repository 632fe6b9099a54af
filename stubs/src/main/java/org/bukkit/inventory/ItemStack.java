// Stand-in for the Bukkit API's ItemStack: type, amount and meta (display name, lore, enchantments,
// flags, unbreakable, damage).
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Unlike Bukkit's, equals and hashCode are not overridden here, so two stacks compare by identity
 * only.
 */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private Meta meta = new Meta();

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(ItemStack stack) {
        this(stack.type, stack.amount);
        meta = stack.meta.clone();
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

    /** Paper: the item's name as the client shows it (the stand-in capitalizes the material name). */
    public String getI18NDisplayName() {
        StringBuilder out = new StringBuilder();
        for (String word : type.name().split("_"))
            out.append(out.length() == 0 ? "" : " ").append(word.charAt(0)).append(word.substring(1).toLowerCase());
        return out.toString();
    }

    public short getDurability() {
        return (short) meta.damage;
    }

    public void setDurability(short durability) {
        meta.damage = durability;
    }

    /**
     * Returns a modifiable copy here, whereas Bukkit returns an unmodifiable map.
     */
    public Map<Enchantment, Integer> getEnchantments() {
        return new LinkedHashMap<>(meta.enchants);
    }

    public int removeEnchantment(Enchantment enchantment) {
        Integer level = meta.enchants.remove(enchantment);
        return level == null ? 0 : level;
    }

    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        meta.enchants.put(enchantment, level);
    }

    /**
     * The item's NBT tags that the Bukkit API has no member for; the stand-in's LoneLibs NBTItem
     * reads and writes them (not a Bukkit API member).
     */
    public Map<String, Object> nbtTags() {
        return meta.tags;
    }

    public boolean hasItemMeta() {
        return !meta.isEmpty();
    }

    public ItemMeta getItemMeta() {
        // Never null here, even for air, whereas Bukkit returns null for air.
        return meta.clone();
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? new Meta() : (Meta) meta.clone();
        return true;
    }

    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && other.meta.toString().equals(meta.toString());
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }

    private static final class Meta implements Damageable {
        private String name;
        private List<String> lore;
        private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
        private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
        private boolean unbreakable;
        private int damage;
        private Map<String, Object> tags = new LinkedHashMap<>();

        boolean isEmpty() {
            return name == null && lore == null && enchants.isEmpty() && flags.isEmpty() && !unbreakable && damage == 0 && tags.isEmpty();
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

        public boolean hasLore() {
            return lore != null;
        }

        public List<String> getLore() {
            return lore == null ? null : new ArrayList<>(lore);
        }

        public void setLore(List<String> lore) {
            this.lore = lore == null ? null : new ArrayList<>(lore);
        }

        public boolean hasEnchants() {
            return !enchants.isEmpty();
        }

        public boolean hasEnchant(Enchantment enchantment) {
            return enchants.containsKey(enchantment);
        }

        public int getEnchantLevel(Enchantment enchantment) {
            return enchants.getOrDefault(enchantment, 0);
        }

        public void addItemFlags(ItemFlag... flags) {
            this.flags.addAll(List.of(flags));
        }

        public void setUnbreakable(boolean unbreakable) {
            this.unbreakable = unbreakable;
        }

        public int getDamage() {
            return damage;
        }

        public void setDamage(int damage) {
            this.damage = damage;
        }

        public Meta clone() {
            try {
                Meta copy = (Meta) super.clone();
                copy.enchants = new LinkedHashMap<>(enchants);
                copy.tags = new LinkedHashMap<>(tags);
                copy.flags = flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
                copy.lore = lore == null ? null : new ArrayList<>(lore);
                return copy;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public String toString() {
            return "meta{name=" + name + ", lore=" + lore + ", enchants=" + enchants + ", flags=" + flags
                    + ", unbreakable=" + unbreakable + ", damage=" + damage + ", tags=" + tags + "}";
        }
    }
}
