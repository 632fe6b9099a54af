/*
 * Puts entities near players back into tracking and ticking on a timer, reversing what the
 * optimizer queued. For every loaded listed world, it takes a tracking-range box around each
 * player. It then calls trackEntity and activateEntity directly, not through the process's queues,
 * on each valid entity found in the same dimension.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_20_R3.tasks;

import dev.lone.serverbooster.main.Config;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

import net.minecraft.server.level.ChunkProviderServer;
import net.minecraft.world.entity.Entity;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_20_R3.CraftWorld;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class RestoreEntitiesTask extends BukkitRunnable
{
    @Override
    public void run()
    {
        if (EntitiesOptimizerScheduler.isRunning()) return;

        for (String worldName : Config.getWorlds())
        {
            if (Bukkit.getWorld(worldName) == null) continue;

            restoreWorldEntities(worldName);
        }
    }

    public void restoreWorldEntities(String worldName)
    {
        World bukkitWorld = Bukkit.getWorld(worldName);
        if (bukkitWorld == null) return;
        ChunkProviderServer chunkProviderServer = ((CraftWorld) bukkitWorld).getHandle().l();

        int radius = Config.getTrackingRange();
        for (Player player : bukkitWorld.getPlayers()) // Only Restore entities near players
        {
            try
            {
                // Entities near several players are visited more than once. trackEntity returns
                // early for entities already in the map, so the repeat does no harm.
                for (Entity entity : (Collection<Entity>) EntitiesOptimizerScheduler.getEntitiesNear((CraftWorld) bukkitWorld, player.getLocation(), radius, radius, radius))
                {
                    if (!entity.valid) continue;
                    if (entity.dM() != chunkProviderServer.c())
                        continue; // different dimension

                    // Put nearby entities back into tracking and ticking
                    EntitiesOptimizerProcess.getInstance().trackEntity(worldName, null, entity.aj(), entity);
                    EntitiesOptimizerProcess.getInstance().activateEntity(worldName, null, entity.aj(), entity);
                }
            } catch (InvocationTargetException | IllegalAccessException e)
            {
                // A reflective failure abandons only the current player's entities, and the loop
                // continues with the next player.
                e.printStackTrace();
            }
        }
    }
}
