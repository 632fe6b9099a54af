/*
 * Restores entities near players on a timer. For each loaded configured world, it finds the NMS
 * entities within tracking range of each player and calls trackEntity and activateEntity on them
 * directly, without going through the queues. A run is skipped while the optimizer flag is set.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_19_R3.tasks;

import dev.lone.serverbooster.main.Config;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Iterator;

import net.minecraft.server.level.ChunkProviderServer;
import net.minecraft.world.entity.Entity;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_19_R3.CraftWorld;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class RestoreEntitiesTask extends BukkitRunnable
{
    @Override
    public void run()
    {
        if (EntitiesOptimizerScheduler.isOptimizing())
            return;
        for (String world : Config.getWorlds())
        {
            if (Bukkit.getWorld(world) == null)
                continue;
            restoreWorld(world);
        }
    }

    public void restoreWorld(String worldName)
    {
        World world = Bukkit.getWorld(worldName);
        if (world == null)
            return;
        ChunkProviderServer cps = ((CraftWorld) world).getHandle().k();

        int playerRange = Config.getTrackingRange();
        for (Player player : world.getPlayers())
        {
            // The try is per player: a reflection failure stops this player's remaining entities,
            // but the next player is still processed.
            try
            {
                Collection entities = EntitiesOptimizerScheduler.getEntitiesNear(((CraftWorld) world), player.getLocation(),
                        playerRange, playerRange, playerRange);
                Iterator iterator = entities.iterator();
                // Restore tracking and ticking of entities near players
                while (iterator.hasNext())
                {
                    Entity nmsNearEntity = (Entity) iterator.next();

                    if (!nmsNearEntity.valid)
                        continue;

                    if (nmsNearEntity.H != cps.c())
                        continue;
                    // An entity near several players is visited once per player, and repeat visits
                    // add nothing to tracking once its id is in L.
                    EntitiesOptimizerProcess.getInstance().trackEntity(worldName, null, nmsNearEntity.af(),
                            nmsNearEntity);
                    EntitiesOptimizerProcess.getInstance().activateEntity(worldName, null, nmsNearEntity.af(),
                            nmsNearEntity);
                }
            }
            catch (InvocationTargetException | IllegalAccessException e)
            {
                e.printStackTrace();
            }
        }
    }
}
