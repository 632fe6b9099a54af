package dev.lone.serverbooster.main;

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

/*
Fixes for invisible merged item holograms
* After the player logs in
* After the player teleports
* After the player respawns

When one of these events is triggered, nearby items stacked above the vanilla max size are set to an amount of 1
and locked from pickup; one tick later the amount stored in the oldAmount metadata is restored and pickup is allowed again.
 */
public class HologramFixListener implements Listener
{
    public final int hiddenPickupDelay = 32767;

    @EventHandler
    void onPlayerLogin(PlayerLoginEvent e)
    {
        if(Main.holoConfig.getBoolean("merge.hologram.fixes.invisible_on_login.enabled"))
        {
            if(!ChunkViewChecker.worlds.contains(e.getPlayer().getWorld().getName()))
                return;
            hideStackedItems(e.getPlayer().getLocation(), Main.holoConfig.getInt("merge.hologram.fixes.invisible_on_login.range"));
        }
    }

    @EventHandler
    void onPlayerTeleport(PlayerTeleportEvent e)
    {
        if(Main.holoConfig.getBoolean("merge.hologram.fixes.invisible_on_teleport.enabled"))
        {
            if(!ChunkViewChecker.worlds.contains(e.getTo().getWorld().getName()))
                return;
            hideStackedItems(e.getTo(), Main.holoConfig.getInt("merge.hologram.fixes.invisible_on_teleport.range"));
        }
    }

    @EventHandler
    void onPlayerRespawn(PlayerRespawnEvent e)
    {
        if(Main.holoConfig.getBoolean("merge.hologram.fixes.invisible_on_respawn.enabled"))
        {
            if(!ChunkViewChecker.worlds.contains(e.getRespawnLocation().getWorld().getName()))
                return;
            hideStackedItems(e.getRespawnLocation(), Main.holoConfig.getInt("merge.hologram.fixes.invisible_on_respawn.range"));
        }
    }

    /**
     * Stacks above the vanilla max are shown with an amount of 1 and locked from pickup. The real
     * amount is kept in "oldAmount" metadata and restored one tick later.
     */
    private void hideStackedItems(Location location, int distance)
    {
        List<Item> items = new ArrayList<>();
        // distance is the half-size of the box on every axis, around where the player is or arrives.
        for(Entity entity : location.getWorld().getNearbyEntities(location, distance, distance, distance))
        {
            if(entity.getType() != EntityType.DROPPED_ITEM)
                continue;
            Item item = (Item) entity;
            if(item.getItemStack().getAmount() <= item.getItemStack().getType().getMaxStackSize())
                continue;
            items.add(item);
            int oldAmount = item.getItemStack().getAmount();
            item.getItemStack().setAmount(1);
            item.setMetadata("oldAmount", new FixedMetadataValue(Main.instance, oldAmount));
            // The lock stops a pickup from taking the hidden stack while its amount reads 1.
            item.setPickupDelay(hiddenPickupDelay);
        }
        // A task is scheduled only when at least one stack was changed.
        if(items.size() > 0)
            Bukkit.getServer().getScheduler().runTaskLater(Main.instance, () -> {
                for(Item item : items)
                {
                    //This metadata gets removed when the server reloads, but this won't really happen in 1 tick so... we are good
                    item.getItemStack().setAmount(item.getMetadata("oldAmount").get(0).asInt());
                    // After the amount is restored, pickup opens again after 5 ticks.
                    item.setPickupDelay(5);
                }
            }, 1);
    }
}
