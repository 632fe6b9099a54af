package dev.lone.serverbooster.merge;

import dev.lone.serverbooster.Main;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.metadata.FixedMetadataValue;

/**
 *     Works around invisible overstacked items after:<br>
 *     <ul>
 *         <li>Login</li>
 *         <li>Teleportation</li>
 *         <li>Respawning</li>
 *     </ul>
 *     Nearby overstacked items are shrunk to one item, with pickup disabled, and restored one tick later.<br>
 */
public class MergeStackListener implements Listener {
    /**
     * The largest value a pickup delay takes. MergeListener's merge and glow ignore items above
     * 1000.
     */
    public final int maxPickupDelay = 32767;

    @EventHandler
    void onPlayerLogin(PlayerLoginEvent event) {
        if(Main.holoConfig.getBoolean("merge.hologram.fixes.invisible_on_login.enabled"))
            hideExcessItems(event.getPlayer().getLocation(), Main.holoConfig.getInt("merge.hologram.fixes.invisible_on_login.range"));
    }

    @EventHandler
    void onPlayerTeleport(PlayerTeleportEvent event) {
        if(Main.holoConfig.getBoolean("merge.hologram.fixes.invisible_on_teleport.enabled"))
        hideExcessItems(event.getTo(), Main.holoConfig.getInt("merge.hologram.fixes.invisible_on_teleport.range"));
    }

    @EventHandler
    void onPlayerRespawn(PlayerRespawnEvent event) {
        if(Main.holoConfig.getBoolean("merge.hologram.fixes.invisible_on_respawn.enabled"))
        hideExcessItems(event.getRespawnLocation(), Main.holoConfig.getInt("merge.hologram.fixes.invisible_on_respawn.range"));
    }

    /**
     * Overstacked items in range are shrunk to one and made unpickable, then restored one tick
     * later. range extends in each direction on every axis, around where the player is or arrives.
     */
    private void hideExcessItems(Location location, int range) {
        List<Item> list = new ArrayList<>();

        for (Entity nearby : location.getWorld().getNearbyEntities(location, range, range, range)) {
            if (nearby.getType() != EntityType.DROPPED_ITEM) continue;

            Item item = (Item) nearby;
            if (item.getItemStack().getAmount() <= item.getItemStack().getType().getMaxStackSize()) continue;
            list.add(item);
            // The amount is read before setAmount(1) overwrites it, and kept in "oldAmount"
            // metadata.
            int oldAmount = item.getItemStack().getAmount();
            item.getItemStack().setAmount(1);
            item.setMetadata("oldAmount", new FixedMetadataValue(Main.plugin, oldAmount));
            item.setPickupDelay(maxPickupDelay);
        }

        // No task is scheduled when nothing was shrunk.
        if (list.size() > 0) {
            // Restore
            Bukkit.getServer().getScheduler().runTaskLater(Main.plugin, () -> {
                for(Item droppedItem : list) {
                    droppedItem.getItemStack().setAmount(droppedItem.getMetadata("oldAmount").get(0).asInt());
                    // After restoring, the pickup delay is always 5 ticks, whatever it was before.
                    droppedItem.setPickupDelay(5);
                }
            }, 1L);
        }
    }
}
