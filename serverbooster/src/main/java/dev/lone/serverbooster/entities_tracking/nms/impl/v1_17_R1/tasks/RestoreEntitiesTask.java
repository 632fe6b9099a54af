/*
 * Repeating main-thread task that undoes optimizations around players. For each loaded configured
 * world, it finds entities within the tracking range of each player and puts them back into the
 * tracker and into ticking through EntitiesOptimizerProcess. Whole runs are skipped while
 * EntitiesOptimizerScheduler is queuing.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_17_R1.tasks;

import dev.lone.serverbooster.main.Config;

import java.lang.reflect.InvocationTargetException;

import net.minecraft.server.level.ChunkProviderServer;
import net.minecraft.world.entity.Entity;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_17_R1.CraftWorld;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class RestoreEntitiesTask extends BukkitRunnable
{
    @Override
    public void run()
    {
        if (EntitiesOptimizerScheduler.isOptimizing()) return;

        for (String w : Config.getWorlds())
        {
            if(Bukkit.getWorld(w) == null) continue;
            restoreWorld(w);
        }
    }


    public void restoreWorld(String worldName)
    {

        World world = Bukkit.getWorld(worldName);
        if (world == null) return;
        // The provider is used only to check that each entity's t is still this world.
        ChunkProviderServer cps = ((CraftWorld) world).getHandle().getChunkProvider();

        int radius = Config.getTrackingRange();
        for(Player player : world.getPlayers())
        {
            try
            {
                for (Entity nmsEntity : EntitiesOptimizerScheduler.getEntitiesNear(((CraftWorld) world), player.getLocation(), radius, radius, radius))
                {
                    //Entity already removed or just taken from another world
                    if (!nmsEntity.valid || nmsEntity.t != cps.getWorld()) continue;
                    //Re-add entity to tracker
                    EntitiesOptimizerProcess.getInstance().addEntityToTracker(worldName, null, nmsEntity.getId(), nmsEntity);
                    //Re-enable entity ticking
                    EntitiesOptimizerProcess.getInstance().setEntityTicking(worldName, null, nmsEntity.getId(), nmsEntity);
                }
            }
            catch (InvocationTargetException | IllegalAccessException e)
            {
                // A reflection failure ends that player's batch, and the loop continues with the
                // next player.
                e.printStackTrace();
            }
        }
    }
}
