/*
 * Wakes entities near players in each configured world: every entity within the tracking range of
 * any player is registered with the chunk map tracker again, put back into the world's entity map,
 * and, if living, gets back AI that this plugin suspended. These changes go through
 * EntityOptimizerTask at once rather than through its queues, and nothing happens while an
 * EntityScanTask pass is running.
 */
package dev.lone.serverbooster.tasks;

import dev.lone.serverbooster.main.Config;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.v1_15_R1.ChunkProviderServer;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_15_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftEntity;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class PlayerProximityTask extends BukkitRunnable
{
    @Override
    public void run()
    {
        if (EntityScanTask.isRunning()) return;

        for (String worldName : Config.getWorlds())
        {
            if (Bukkit.getWorld(worldName) == null) continue;

            registerNearbyEntities(worldName);
        }
    }

    public void registerNearbyEntities(String worldName)
    {
        ChunkProviderServer chunkProvider = ((CraftWorld) Bukkit.getWorld(worldName)).getHandle().getChunkProvider();
        Set worldAwaken = new HashSet();

        // getNearbyEntities takes half the box size on each axis, so a range of 32 covers a
        // 64-block cube centred on the player.
        int dist = Config.getTrackingRange();

        for (Player player : Bukkit.getWorld(worldName).getPlayers())
        {
            // A reflection failure stops the loop for this player only; the next player is still
            // handled.
            try
            {
                for (Entity entity : player.getNearbyEntities(dist, dist, dist))
                {
                    // Both calls skip entities that are already present, so an entity near several
                    // players is only added once.
                    EntityOptimizerTask.getInstance().addEntityToTracker(worldName, null, entity.getEntityId(), ((CraftEntity) entity).getHandle());
                    EntityOptimizerTask.getInstance().putEntityToWorld(worldName, null, entity.getEntityId(), ((CraftEntity) entity).getHandle());
                    if ((entity instanceof LivingEntity))
                    {
                        LivingEntity e = (LivingEntity) entity;
                        EntityOptimizerTask.getInstance().resumeSuspendedAi(e);
                    }
                }
            }
            catch (InvocationTargetException e)
            {
                e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
        }
    }
}
