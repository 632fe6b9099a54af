/*
 * Periodically restores entities close to players: for every loaded configured world, each entity
 * within tracking range of a player is re-added to the tracker and has ticking re-enabled. It
 * skips its run while a scheduler pass is active. It reuses the scheduler's nearby-entity lookup
 * and the process's `setEntityTracking` and `setEntityTicking`, which ignore entities that are
 * invalid or already tracked.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_19_R2.tasks;

import dev.lone.serverbooster.main.Config;

import java.lang.reflect.InvocationTargetException;

import net.minecraft.server.level.ChunkProviderServer;
import net.minecraft.world.entity.Entity;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_19_R2.CraftWorld;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class RestoreEntitiesTask extends BukkitRunnable
{
    @Override
    public void run()
    {
        if (EntitiesOptimizerScheduler.isRunning())
        {
            return;
        }

        for (String worldName : Config.getWorlds())
        {
            if (Bukkit.getWorld(worldName) == null)
            {
                continue;
            }

            restoreWorld(worldName);
        }
    }

    public void restoreWorld(String worldName)
    {
        World world = Bukkit.getWorld(worldName);
        if (world == null)
        {
            return;
        }

        ChunkProviderServer server = ((CraftWorld) world).getHandle().k();
        // This is the same range the scheduler uses to exempt entities, so entities inside it are
        // restored.
        int currentRange = Config.getTrackingRange();

        for (Player player : world.getPlayers())
        {
            try
            {
                // The try block wraps a single player, so an exception skips only that player's
                // remaining entities.
                for (Entity entity : EntitiesOptimizerScheduler
                            .getNearbyEntities((CraftWorld) world, player.getLocation(), currentRange, currentRange,
                                        currentRange))
                {

                    if (!entity.valid)
                    {
                        continue;
                    }
                    if (entity.s != server.c())
                    {
                        continue;
                    }

                    // A null chunk provider makes `setEntityTracking` look up the world cache.
                    // Worlds without a cache get ticking restored but not tracking.
                    EntitiesOptimizerProcess.getInstance()
                                .setEntityTracking(worldName, null, entity.ah(), entity);
                    EntitiesOptimizerProcess.getInstance()
                                .setEntityTicking(worldName, null, entity.ah(), entity);

                }
            }
            catch (InvocationTargetException | IllegalAccessException e)
            {
                e.printStackTrace();
            }
        }
    }

}
