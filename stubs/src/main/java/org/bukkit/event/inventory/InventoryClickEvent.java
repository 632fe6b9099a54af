// Stand-in for the Bukkit API's InventoryClickEvent.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

/**
 * Not Cancellable here, unlike Bukkit, where click events can be cancelled.
 */
public class InventoryClickEvent extends Event {
    private final InventoryView view;
    private final int rawSlot;

    public InventoryClickEvent(InventoryView view, int rawSlot) {
        this.view = view;
        this.rawSlot = rawSlot;
    }

    public InventoryView getView() {
        return view;
    }

    public int getRawSlot() {
        return rawSlot;
    }
}
