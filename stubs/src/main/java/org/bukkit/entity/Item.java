// Stand-in for the Bukkit API's Item (a dropped item entity).
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();

    void setItemStack(ItemStack stack);

    int getPickupDelay();

    void setPickupDelay(int delay);

    /** Paper: only this player may pick the item up. */
    void setOwner(java.util.UUID owner);
}
