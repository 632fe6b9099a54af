// Stand-in for LoneLibs' NBTItem (not served): NBT tags of a copy of an item stack; saveMetaChanges
// writes them to the copy, which getItem returns.
package dev.lone.LoneLibs.nbt.nbtapi;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.inventory.ItemStack;

public class NBTItem {
    private final ItemStack item;
    private final Map<String, Object> tags;

    public NBTItem(ItemStack item) {
        this.item = item.clone();
        this.tags = new LinkedHashMap<>(this.item.nbtTags());
    }

    public boolean hasNBTData() {
        return !tags.isEmpty();
    }

    public boolean hasKey(String key) {
        return tags.containsKey(key);
    }

    public void setInteger(String key, int value) {
        tags.put(key, value);
    }

    public Integer getInteger(String key) {
        Object v = tags.get(key);
        return v instanceof Integer ? (Integer) v : 0;
    }

    public void removeKey(String key) {
        tags.remove(key);
    }

    public void saveMetaChanges() {
        item.nbtTags().clear();
        item.nbtTags().putAll(tags);
    }

    public ItemStack getItem() {
        return item;
    }
}
