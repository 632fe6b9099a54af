/*
 * Brings entities near players back into tracking and ticking, undoing the scan's disables once
 * players come close. run skips its whole pass while a scan is running and handles only configured
 * worlds that are loaded. restoreEntities then restores each valid entity inside each player's
 * tracking-range box.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_20_R2.tasks;

import dev.lone.serverbooster.main.Config;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

import net.minecraft.server.level.ChunkProviderServer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.Entity;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_20_R2.CraftWorld;
import org.bukkit.scheduler.BukkitRunnable;

public class RestoreEntitiesTask extends BukkitRunnable
{
    @Override
    public void run()
    {
        if (EntitiesOptimizerScheduler.isRunning()) {
            return;
        }
        for (String worldName : Config.getWorlds()) {
            if (Bukkit.getWorld(worldName) == null) {
                continue;
            }
            restoreEntities(worldName);
        }
    }

    public void restoreEntities(String worldName)
    {
        org.bukkit.World world = Bukkit.getWorld(worldName);
        if (world == null) {
            return;
        }
        CraftWorld craftWorld = (CraftWorld) world;
        ChunkProviderServer chunkProvider = craftWorld.getHandle().k();
        // Uses the same range as the scan, so the entities restored are exactly those the scan
        // would skip as nearby.
        int range = Config.getTrackingRange();
        for (org.bukkit.entity.Player bukkitPlayer : world.getPlayers()) {
            // Failures are caught per player, so one failure skips the rest of that player's
            // entities but not other players.
            try {
                // The cast holds because getNearbyEntities adds NMS handles.
                for (Entity entity : (Collection<Entity>) EntitiesOptimizerScheduler.getNearbyEntities(craftWorld, bukkitPlayer.getLocation(), range, range, range)) {
                    if (!entity.valid || entity.dL() != chunkProvider.c()) {
                        continue;
                    }

                    // A null chunk provider makes restoreTracking use the world's cache, so a
                    // world without one gets only its ticking restored.
                    EntitiesOptimizerProcess.getInstance().restoreTracking(worldName, (ChunkProviderServer) null, entity.ah(), entity);
                    EntitiesOptimizerProcess.getInstance().restoreTicking(worldName, (WorldServer) null, entity.ah(), entity);
                }
            } catch (InvocationTargetException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

}
