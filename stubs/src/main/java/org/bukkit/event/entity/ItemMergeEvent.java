// Stand-in for the Bukkit API's ItemMergeEvent: an item about to merge into a target.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;

public class ItemMergeEvent extends EntityEvent implements Cancellable {
    private final Item target;
    private boolean cancelled;

    public ItemMergeEvent(Item item, Item target) {
        super(item);
        this.target = target;
    }

    @Override
    public Item getEntity() {
        return (Item) entity;
    }

    public Item getTarget() {
        return target;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
