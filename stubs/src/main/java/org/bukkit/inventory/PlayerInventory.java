// Stand-in for the Bukkit API's PlayerInventory: stacks by slot, held item and chestplate.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

public class PlayerInventory implements Inventory {
    private final ItemStack[] contents;

    public PlayerInventory() {
        // Has 36 slots here, with armor and off-hand kept apart, whereas Bukkit's player inventory
        // has 41 slots.
        this(36);
    }

    /** An inventory of that many slots (the stand-in's hoppers use it too). */
    public PlayerInventory(int size) {
        contents = new ItemStack[size];
    }

    public int getSize() {
        return contents.length;
    }
    private ItemStack chestplate, offHand;
    private int heldSlot;

    /** Adds like a player's pick-up: fills similar stacks up to their max size, then empty slots. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int amount = items[i].getAmount();
            // Walks slots in order, so an empty slot before a similar stack is filled first,
            // whereas Bukkit tops up partial stacks before using empty slots.
            for (int s = 0; s < contents.length && amount > 0; s++) {
                ItemStack c = contents[s];
                if (c == null) {
                    int put = Math.min(amount, items[i].getMaxStackSize());
                    contents[s] = items[i].clone();
                    contents[s].setAmount(put);
                    amount -= put;
                } else if (c.isSimilar(items[i]) && c.getAmount() < c.getMaxStackSize()) {
                    int put = Math.min(amount, c.getMaxStackSize() - c.getAmount());
                    c.setAmount(c.getAmount() + put);
                    amount -= put;
                }
            }
            if (amount > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    public ItemStack[] getContents() {
        return contents.clone();
    }

    public ItemStack getItem(int slot) {
        return contents[slot];
    }

    public void setItem(int slot, ItemStack item) {
        contents[slot] = item;
    }

    public ItemStack getItemInMainHand() {
        return contents[heldSlot] == null ? new ItemStack(org.bukkit.Material.AIR) : contents[heldSlot];
    }

    public void setItemInMainHand(ItemStack item) {
        contents[heldSlot] = item;
    }

    public ItemStack getItemInOffHand() {
        return offHand == null ? new ItemStack(org.bukkit.Material.AIR) : offHand;
    }

    public int firstEmpty() {
        for (int i = 0; i < contents.length; i++) if (contents[i] == null) return i;
        return -1;
    }

    public ItemStack getChestplate() {
        return chestplate;
    }

    public void setChestplate(ItemStack item) {
        chestplate = item;
    }

    /** Total amount of a material, for the console listing. */
    public Map<String, Integer> summary() {
        Map<String, Integer> out = new java.util.TreeMap<>();
        for (ItemStack s : contents) if (s != null) out.merge(s.getType().name(), s.getAmount(), Integer::sum);
        return out;
    }
}
