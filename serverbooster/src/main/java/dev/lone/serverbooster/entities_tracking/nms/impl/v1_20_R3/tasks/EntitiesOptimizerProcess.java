/*
 * Holds per-world queues of entities that should stop or resume ticking and tracking, and applies
 * them. Schedulers fill the queues through optimizeEntity and optimizeEntityById. run then visits
 * every cached world and drains four queues in a fixed order: disable ticking, enable ticking,
 * disable tracking, enable tracking. Each step clears its queue after use. Re-tracking uses a
 * PlayerChunkMap method named "a" resolved once by reflection, and untracking goes through
 * NMSEntityTracker. A single lazily created instance owns the data map, which is keyed by world
 * name.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_20_R3.tasks;

import dev.lone.serverbooster.entities_tracking.nms.EntitiesWorldCache;
import dev.lone.serverbooster.entities_tracking.nms.impl.v1_20_R3.NMSEntityTracker;
import dev.lone.serverbooster.main.Config;
import dev.lone.serverbooster.main.ReflectionUtils;
import dev.lone.serverbooster.main.BaseProcess;
import dev.lone.serverbooster.main.PluginUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkProviderServer;
import net.minecraft.server.level.PlayerChunkMap;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityInsentient;

import org.bukkit.ChatColor;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

public class EntitiesOptimizerProcess extends BaseProcess
{
    private static Method trackMethod = null;

    static
    {
        try
        {
            // A failed lookup only prints the trace and leaves trackMethod null.
            trackMethod = ReflectionUtils.getAccessibleMethod(PlayerChunkMap.class, "a", Entity.class);
        } catch (SecurityException | IllegalArgumentException | NoSuchMethodException e)
        {
            e.printStackTrace();
        }
    }

    private EntitiesOptimizerProcess(Plugin plugin)
    {
        super(plugin);
    }

    private static EntitiesOptimizerProcess instance = null;

    public static EntitiesOptimizerProcess getInstance()
    {
        if (instance == null)
        {
            // Depends on PluginUtils.plugin already being set; calling this earlier passes null to the
            // task.
            instance = new EntitiesOptimizerProcess(PluginUtils.plugin);
        }
        return instance;
    }

    @Override
    public void run()
    {
        // While a scheduler pass has the running flag set, this run does nothing and the queues
        // stay as they are for the next run.
        if (EntitiesOptimizerScheduler.isRunning()) return;

        for (String worldName : data.keySet())
        {
            EntitiesWorldCache cache = data.get(worldName);
            WorldServer worldServer = (WorldServer) cache.getWorldServer();
            // Worlds for which worldServer.c() returns true are skipped, and the check is repeated
            // after the chunk provider is fetched.
            if (worldServer.c()) continue;

            try
            {
                ChunkProviderServer chunkProviderServer = worldServer.l();
                if (worldServer.c()) continue;

                // Disable runs before enable in both pairs. An entity whose id sits in both queues
                // of a pair therefore ends up active, or tracked.
                disableTicking(cache, worldServer);
                enableTicking(cache, worldServer);

                disableTracking(cache, chunkProviderServer);
                enableTracking(cache, chunkProviderServer);
            } catch (IllegalArgumentException e)
            {
                // An IllegalArgumentException stops only the current world's remaining steps.
                // Other worlds are still processed, and the queues of the steps not reached keep
                // their contents for a later run.
                e.printStackTrace();
            }
        }
    }

    /**
     * Queues the entity to stop being tracked on the next pass.
     */
    public void optimizeEntity(Entity entity, String worldName)
    {
        if (!data.containsKey(worldName)) return;

        EntitiesWorldCache cache = data.get(worldName);

        // Moved from the pending re-track map to the pending untrack set.
        cache.getTrackingEnableEntities().remove(entity.aj());

        // The value of entity.aj() keys both the pending re-track map and this id set. The entity
        // object is also kept, because untracking is given the objects rather than ids.
        cache.getTrackingDisableIds().add(entity.aj());

        cache.getTrackingDisableEntities().add(entity);
    }

    /**
     * Queues the entity id to stop ticking on the next pass.
     */
    public void optimizeEntityById(int id, String worldName)
    {
        if (!data.containsKey(worldName)) return;

        EntitiesWorldCache cache = data.get(worldName);
        // Removing the id from the enable map first cancels a re-activation queued earlier, so the
        // latest request decides.
        cache.getTickingEnableEntities().remove(id);

        cache.getTickingDisableIds().add(id);
    }

    /**
     * Marks the queued entities as inactive and unaware so they stop ticking.
     */
    public void disableTicking(EntitiesWorldCache cache, WorldServer worldServer)
    {
        int disabledEntities = 0;
        for (int entityId : cache.getTickingDisableIds())
        {
            // Ids whose entity is missing or no longer valid are skipped and not counted, but they
            // are still cleared below. For example, five queued ids with two removed entities log
            // 3 and drop all five.
            Entity entity = worldServer.G().a(entityId);
            if (entity == null || !entity.valid) continue;

            // activatedTick is pushed to the lowest int, as far behind the current tick as
            // possible; activateEntity later sets it back to MinecraftServer.currentTick.
            entity.activatedTick = Integer.MIN_VALUE;
            if (entity instanceof EntityInsentient)
            {
                ((EntityInsentient) entity).aware = false;
            }

            disabledEntities++;
        }

        if (Config.isLogToConsole() && cache.getTickingDisableIds().size() > 0)
        {
            // The log divides the disabled count by the size of the chunk provider's a.K map, the
            // same map trackEntity checks.
            PluginUtils.sendConsole(ChatColor.GOLD + "Disabled Ticking " + disabledEntities + "/" + worldServer.l().a.K.size() + " entities in " + cache.getWorldName());
        }
        cache.getTickingDisableIds().clear();
    }

    public void enableTicking(EntitiesWorldCache cache, WorldServer worldServer)
    {
        for (int entityId : cache.getTickingEnableEntities().keySet())
        {
            // Only the entity is passed. activateEntity returns early for null or invalid
            // entities, yet those still count in the log below.
            activateEntity(null, null, -1, cache.getTickingEnableEntities().get(entityId));
        }
        if (Config.isLogToConsole() && cache.getTickingEnableEntities().size() > 0)
        {
            PluginUtils.sendConsole(ChatColor.YELLOW + "Enabled Ticking " + cache.getTickingEnableEntities().size() + "/" + worldServer.l().a.K.size() + " entities in " + cache.getWorldName());
        }
        cache.getTickingEnableEntities().clear();
    }

    /**
     * Removes the queued entities from the chunk map's tracker.
     */
    public void disableTracking(EntitiesWorldCache cache, ChunkProviderServer chunkProviderServer)
    {
        NMSEntityTracker.untrackEntities(chunkProviderServer, cache.getTrackingDisableEntities());

        if (Config.isLogToConsole() && cache.getTrackingDisableIds().size() > 0)
        {
            // The untracked count is added back to the map's remaining size to form the total: 10
            // untracked with 40 left logs 10/50.
            int total = ((WorldServer) cache.getWorldServer()).l().a.K.size() + cache.getTrackingDisableIds().size();
            PluginUtils.sendConsole(ChatColor.BLUE + "Disabled Tracking " + cache.getTrackingDisableIds().size() + "/" + total + " entities in " + cache.getWorldName());
        }
        cache.getTrackingDisableIds().clear();
        cache.getTrackingDisableEntities().clear();
    }

    public void enableTracking(EntitiesWorldCache cache, ChunkProviderServer chunkProviderServer)
    {
        try
        {
            // A reflective failure ends the loop. The log still counts every queued entry, and the
            // clear drops them all, including any not reached.
            for (Map.Entry<Integer, Entity> entry : cache.getTrackingEnableEntities().entrySet())
                trackEntity(null, chunkProviderServer, entry.getKey(), entry.getValue());
        } catch (IllegalAccessException | InvocationTargetException e)
        {
            e.printStackTrace();
        }

        if (Config.isLogToConsole() && cache.getTrackingEnableEntities().size() > 0)
        {
            PluginUtils.sendConsole(ChatColor.DARK_GREEN + "Enabled Tracking " + cache.getTrackingEnableEntities().size() + "/" + ((WorldServer) cache.getWorldServer()).l().a.K.size() + " entities in " + cache.getWorldName());
        }
        cache.getTrackingEnableEntities().clear();
    }

    /**
     * Marks the entity as active on the current tick and makes it aware again.
     */
    public void activateEntity(@Nullable String worldName, @Nullable WorldServer worldServer, int entityId, Entity entity)
    {
        if (entity == null) return;

        if (!entity.valid)
            return;

        entity.activatedTick = MinecraftServer.currentTick;
        if (entity instanceof EntityInsentient)
        {
            ((EntityInsentient) entity).aware = true;
        }

    }

    /**
     * Adds the entity back into its world's tracker.
     */
    public void trackEntity(@Nullable String worldName, @Nullable ChunkProviderServer chunkProviderServer, int entityId, Entity entity) throws IllegalAccessException, InvocationTargetException
    {
        // Without a provider, one is found through the world's cache, and an unknown world name
        // makes the call do nothing.
        if (chunkProviderServer == null)
        {
            EntitiesWorldCache cache = data.get(worldName);
            if (cache == null) return;
            chunkProviderServer = ((WorldServer) cache.getWorldServer()).l();
        }

        // The check uses the entityId argument, so callers must pass the id that matches the
        // entity: enableTracking passes its map key and RestoreEntitiesTask passes entity.aj().
        if (chunkProviderServer.a.K.containsKey(entityId) || !entity.valid) return; // Already tracked, or removed
        trackMethod.invoke(chunkProviderServer.a, entity);
    }
}
