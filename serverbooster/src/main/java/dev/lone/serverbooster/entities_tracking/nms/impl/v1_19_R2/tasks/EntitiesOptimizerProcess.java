/*
 * Holds per-world queues of entities waiting for tracking or ticking changes, and applies them. It
 * is a lazily created singleton that schedules itself on the main thread every 61 ticks. The
 * schedulers fill the disable queues through `scheduleDisableTracking` and
 * `scheduleDisableTicking`. Each run handles every cached world in a fixed order: disable ticking,
 * enable ticking, disable tracking, enable tracking. Each step clears its queue afterwards.
 * `setEntityTracking` and `setEntityTicking` are also called directly by the restore task and the
 * handler.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_19_R2.tasks;

import dev.lone.serverbooster.entities_tracking.nms.EntitiesWorldCache;
import dev.lone.serverbooster.entities_tracking.nms.impl.v1_19_R2.NMSEntityTracker;
import dev.lone.serverbooster.main.Config;
import dev.lone.serverbooster.main.ReflectionUtils;
import dev.lone.serverbooster.main.PluginUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkProviderServer;
import net.minecraft.server.level.PlayerChunkMap;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityInsentient;

import org.bukkit.ChatColor;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.jetbrains.annotations.Nullable;

public class EntitiesOptimizerProcess extends BukkitRunnable
{
    /**
     * Maps a world name to its cache. Every queue method first checks this map, so worlds that
     * were never enabled are ignored.
     */
    private final Map<String, EntitiesWorldCache> data = new HashMap();
    // PlayerChunkMap#a(Entity), used to add an entity to the tracker
    private static Method trackMethod;

    static
    {
        try
        {
            trackMethod = ReflectionUtils
                        .getAccessibleMethod(PlayerChunkMap.class, "a",
                                    new Class[] {net.minecraft.world.entity.Entity.class});
        }
        catch (SecurityException | IllegalArgumentException | NoSuchMethodException e)
        {
            e.printStackTrace();
        }
    }

    private EntitiesOptimizerProcess(Plugin plugin)
    {
        // The constructor starts the timer itself, so the first `getInstance` call is what
        // schedules the processing.
        runTaskTimer(plugin, 61, 61);
    }

    public void run()
    {
        // The `running` flag shared with the scheduler stops this run from draining queues while a
        // scheduling pass is filling them.
        if (EntitiesOptimizerScheduler.isRunning())
        {
            return;
        }

        for (String worldName : data.keySet())
        {
            EntitiesWorldCache cache = data.get(worldName);
            WorldServer worldServer = (WorldServer) cache.getWorldServer();

            // The same check is repeated after getting the chunk provider. When it is true, the
            // world is skipped and its queues are kept for a later run.
            if (worldServer.c())
            {
                continue;
            }

            try
            {
                ChunkProviderServer chunkServer = worldServer.k();
                // Checked again after getting the chunk provider
                if (worldServer.c())
                {
                    continue;
                }

                // Within one run, a disable for an entity is applied before an enable for it.
                // Since scheduling a disable removes that key from the enable queue, the most
                // recent request wins.
                disableTicking(cache, worldServer);
                enableTicking(cache, worldServer);
                disableTracking(cache, chunkServer);
                enableTracking(cache, chunkServer);

            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
        }
    }

    private static EntitiesOptimizerProcess instance;

    public static EntitiesOptimizerProcess getInstance()
    {
        if (instance == null)
        {
            // Creating the instance also starts its 61-tick timer on `PluginUtils.plugin`.
            instance = new EntitiesOptimizerProcess(PluginUtils.plugin);
        }
        return instance;
    }

    public Map<String, EntitiesWorldCache> getData()
    {
        return data;
    }

    /**
     * Queues the entity to have its tracking disabled
     */
    public void scheduleDisableTracking(Entity entity, String worldName)
    {
        if (!data.containsKey(worldName))
        {
            return;
        }
        // Dropping any pending enable for the same key keeps the entity from being re-tracked in
        // the same run that untracks it.
        data.get(worldName).getTrackingEnableEntities().remove(entity.ah());
        // The id set feeds the log counts, and the entity set is what actually gets untracked.
        data.get(worldName).getTrackingDisableIds()
                .add(entity.ah());

        data.get(worldName).getTrackingDisableEntities().add(entity);
    }

    /**
     * Queues the entity ID to have its ticking disabled
     */
    public void scheduleDisableTicking(int entityID, String worldName)
    {
        if (!data.containsKey(worldName))
        {
            return;
        }
        data.get(worldName).getTickingEnableEntities().remove(entityID);
        data.get(worldName).getTickingDisableIds()
                .add(entityID);
    }

    /**
     * Disable Ticking for the given entities
     */
    public void disableTicking(EntitiesWorldCache cache, WorldServer worldServer)
    {
        int totalIter = 0;
        for (int entityID : cache.getTickingDisableIds())
        {
            // Ids that no longer resolve, or whose entity is invalid, are skipped and not counted.
            // For example, 3 queued ids with 1 invalid log as "Disabled Ticking 2/N".
            net.minecraft.world.entity.Entity entity = worldServer.F().a(entityID);
            if (entity == null || !entity.valid)
            {
                continue;
            }
            // `activatedTick` is set to the lowest int, the opposite of `setEntityTicking`, which
            // sets it to the current tick.
            entity.activatedTick = Integer.MIN_VALUE;
            if (entity instanceof EntityInsentient)
            {
                ((EntityInsentient) entity).aware = false;
            }
            totalIter++;
        }

        if (Config.isLogToConsole() && cache.getTickingDisableIds().size() > 0)
        {
            PluginUtils.sendConsole(ChatColor.GOLD + "Disabled Ticking " + totalIter + "/" + worldServer.k().a.L
                        .size() + " entities in " + cache.getWorldName());
        }

        // The queue is cleared even for skipped ids, so they are not retried.
        cache.getTickingDisableIds().clear();
    }

    /**
     * Enable Ticking for the given entities
     */
    public void enableTicking(EntitiesWorldCache cache, WorldServer worldServer)
    {

        //Enable Ticking
        for (int bukkitEntityID : cache.getTickingEnableEntities().keySet())
        {
            // World name, server and id are passed as null/-1 because `setEntityTicking` only uses
            // the entity itself.
            setEntityTicking(null, null, -1, cache.getTickingEnableEntities().get(bukkitEntityID));
        }

        if (Config.isLogToConsole() && cache.getTickingEnableEntities().size() > 0)
        {
            // The count is the queue size, including entries `setEntityTicking` ignored as null or
            // invalid.
            PluginUtils.sendConsole(ChatColor.YELLOW + "Enabled Ticking " + cache.getTickingEnableEntities()
                        .size() + "/" + worldServer.k().a.L.size() + " entities in " + cache.getWorldName());
        }

        cache.getTickingEnableEntities().clear();
    }

    /**
     * Disable tracking for the given entities
     */
    public void disableTracking(EntitiesWorldCache cache, ChunkProviderServer server)
    {
        //Disable Tracking
        NMSEntityTracker.untrackAll(server, cache.getTrackingDisableEntities());

        if (Config.isLogToConsole() && cache.getTrackingDisableIds().size() > 0)
        {
            // The untracked entities have already left the tracked map, so their number is added
            // back to show the total before removal. For example, 40 left plus 10 removed logs
            // "10/50".
            int count = ((WorldServer) cache
                        .getWorldServer()).k().a.L.size() +
                        cache.getTrackingDisableIds().size();
            PluginUtils.sendConsole(
                        ChatColor.BLUE + "Disabled Tracking " + cache.getTrackingDisableIds()
                                    .size() + "/" + count + " entities in " + cache.getWorldName());
        }

        cache.getTrackingDisableIds().clear();
        cache.getTrackingDisableEntities().clear();
    }

    /**
     * Enable Tracking for given entities
     */
    public void enableTracking(EntitiesWorldCache cache, ChunkProviderServer server)
    {
        try
        {
            // An exception stops the loop for the remaining entries, but the queue is still
            // cleared below.
            for (Map.Entry<Integer, net.minecraft.world.entity.Entity> entry : cache.getTrackingEnableEntities().entrySet())
            {
                setEntityTracking(null, server, entry.getKey(), entry.getValue());
            }
        }
        catch (IllegalAccessException | InvocationTargetException e)
        {
            e.printStackTrace();
        }

        if (Config.isLogToConsole() && cache.getTrackingEnableEntities().size() > 0)
        {
            PluginUtils.sendConsole(ChatColor.DARK_GREEN + "Enabled Tracking " + cache.getTrackingEnableEntities()
                        .size() + "/" + ((WorldServer) cache
                        .getWorldServer()).k().a.L.size() + " entities in " + cache.getWorldName());
        }

        cache.getTrackingEnableEntities().clear();
    }

    public void setEntityTicking(@Nullable String worldName, @Nullable WorldServer server, int entityID, net.minecraft.world.entity.Entity entity)
    {
        // Null and invalid entities are ignored. The name, server and id parameters are not used
        // here.
        if (entity == null)
        {
            return;
        }

        if (!entity.valid)
        {
            return;
        }

        // Setting `activatedTick` to the current tick, and awareness to true for insentient
        // entities, reverses `disableTicking`.
        entity.activatedTick = MinecraftServer.currentTick;
        if (entity instanceof EntityInsentient)
        {
            ((EntityInsentient) entity).aware = true;
        }

    }

    public void setEntityTracking(@Nullable String worldName, @Nullable ChunkProviderServer server, int entityID,
                                  net.minecraft.world.entity.Entity entity) throws IllegalAccessException, InvocationTargetException
    {
        // With no chunk provider given, it is resolved from the world cache. An unknown world name
        // returns without doing anything.
        if (server == null)
        {
            EntitiesWorldCache cache = data.get(worldName);
            if (cache == null)
            {
                return;
            }
            server = ((WorldServer) cache.getWorldServer()).k();
        }

        //Avoid duplicated entities
        if (server.a.L.containsKey(entityID) || !entity.valid)
        {
            return;
        }

        // Adds the entity through the `PlayerChunkMap` method found reflectively in the static
        // block.
        trackMethod.invoke(server.a, entity);
    }

}
