/*
 * Main-thread timer task that, for each loaded world named in config, finds the entities within
 * tracking range of each player and resumes their tracking and ticking directly through
 * EntitiesOptimizerProcess. It does nothing while an optimizer pass is marked as running.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_16_R3.tasks;

import dev.lone.serverbooster.main.Config;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

import net.minecraft.server.v1_16_R3.ChunkProviderServer;
import net.minecraft.server.v1_16_R3.Entity;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_16_R3.CraftWorld;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class RestoreEntitiesTask extends BukkitRunnable
{
    @Override
    public void run()
    {
        if (EntitiesOptimizerScheduler.isRunning())
            return;

        for (String worldName : Config.getWorlds())
        {
            if (Bukkit.getWorld(worldName) == null)
                continue;

            restoreWorld(worldName);
        }
    }

    public void restoreWorld(String worldName)
    {
        // The world is checked again because restoreWorld is public and can be called without
        // run's check.
        World world = Bukkit.getWorld(worldName);
        if (world == null)
            return;

        ChunkProviderServer chunk_provider = ((CraftWorld) world).getHandle().getChunkProvider();
        int radius = Config.getTrackingRange();

        for (Player p : world.getPlayers())
        {
            Collection<Entity> entities;
            try
            {
                // The cube matches the one optimizeWorld uses for its nearby set, so an entity
                // restored here is not picked by a pass while the player stays within range.
                entities = EntitiesOptimizerScheduler.getEntitiesNear((CraftWorld) world, p.getLocation(), radius, radius, radius);
                for (Entity entity : entities)
                {
                    if (!entity.valid || entity.world != chunk_provider.getWorld())
                        continue;

                    // Only the world name is passed, so the process resolves the provider and the
                    // world server from its cache. A reflective failure ends the loop for this
                    // player only.
                    EntitiesOptimizerProcess.getInstance().enableTracking(worldName, null, entity.getId(), entity);
                    EntitiesOptimizerProcess.getInstance().enableTicking(worldName, null, entity.getId(), entity);
                }
            }
            catch (InvocationTargetException | IllegalAccessException e)
            {
                e.printStackTrace();
            }
        }
    }
}
