// Stand-in for the Bukkit API's PlayerInteractEvent: a player using the item in hand.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final ItemStack item;
    private Event.Result useItemInHand = Event.Result.DEFAULT;

    public PlayerInteractEvent(Player player, ItemStack item) {
        super(player);
        this.item = item;
    }

    public boolean hasItem() {
        return item != null;
    }

    public ItemStack getItem() {
        return item;
    }

    public Event.Result useItemInHand() {
        return useItemInHand;
    }

    public void setUseItemInHand(Event.Result result) {
        useItemInHand = result;
    }

    /**
     * Reads only the item-in-hand result here, whereas Bukkit's reads the clicked-block result.
     */
    public boolean isCancelled() {
        return useItemInHand == Event.Result.DENY;
    }

    public void setCancelled(boolean cancel) {
        useItemInHand = cancel ? Event.Result.DENY : Event.Result.DEFAULT;
    }
}
