/*
 * Restores tracking and ticking for the entities within the tracking range of each player in the
 * configured worlds. NMSHandler.register runs it on the main thread every getCheckFrequency ticks.
 * It skips a pass while EntitiesOptimizerScheduler is running, so it never overlaps a scheduling
 * pass.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_18_R2.tasks;

import dev.lone.serverbooster.main.Config;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

import net.minecraft.server.level.ChunkProviderServer;
import net.minecraft.world.entity.Entity;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_18_R2.CraftWorld;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Restores tracking and ticking of the entities near the players of the configured worlds.
 */
public class RestoreEntitiesTask extends BukkitRunnable
{
    @Override public void run()
    {
        if (EntitiesOptimizerScheduler.isRunning()) {
            return;
        }
        for (String worldName : Config.getWorlds()) {
            if (Bukkit.getWorld(worldName) == null) {
                continue;
            }
            restoreWorldEntities(worldName);
        }
    }

    public void restoreWorldEntities(String worldName) {
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            return;
        }
        
        ChunkProviderServer chunkServer = ((CraftWorld)world).getHandle().k();
        int playerTrackingRange = Config.getTrackingRange();
        for (Player player : world.getPlayers()) {
            // A reflection failure ends the scan for this player only; the next player is still
            // processed.
            try {
                // optimizeWorld uses the same range box to decide what to spare, so the entities
                // restored here are the ones the scheduler leaves alone.
                for (Entity nmsEntity : (Collection<Entity>) EntitiesOptimizerScheduler.getEntitiesNear((CraftWorld) world, player.getLocation(), playerTrackingRange, playerTrackingRange,
                        playerTrackingRange)) {
                    if (!nmsEntity.valid) {
                        continue;
                    }
                    if (nmsEntity.s != chunkServer.c()) {
                        continue;
                    }
                    
                    // Passing a null provider makes restoreTracking look up the world's cache. For
                    // a world not enabled in EntitiesOptimizerProcess, ticking is restored but
                    // tracking is not.
                    EntitiesOptimizerProcess.getInstance().restoreTracking(worldName, null, nmsEntity.ae(), nmsEntity);
                    EntitiesOptimizerProcess.getInstance().restoreTicking(worldName, null, nmsEntity.ae(), nmsEntity);
                }
            }
            catch (InvocationTargetException | IllegalAccessException e) {
               e.printStackTrace();
            }
        }
    }
}
