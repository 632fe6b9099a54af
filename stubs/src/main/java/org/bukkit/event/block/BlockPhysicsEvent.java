// Stand-in for the Bukkit API's BlockPhysicsEvent.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockPhysicsEvent extends BlockEvent implements Cancellable {
    private boolean cancelled;

    /**
     * Takes only the block, unlike Bukkit, whose constructor also takes the changed BlockData.
     */
    public BlockPhysicsEvent(Block block) {
        super(block);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
