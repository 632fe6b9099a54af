/*
 * Applies the optimizer's per-world queues to the live server. Each EntitiesWorldCache in the
 * inherited data map is keyed by world name and holds four queues: ids to stop ticking, entities
 * to start ticking, entities to stop tracking (as ids plus objects) and entities to start
 * tracking. The queue methods fill the disable side and drop the same entity from the enable side.
 * run drains every queue of every cached world in a fixed order. Ticking is switched through
 * activatedTick and the aware flag, and tracking through the reflected PlayerChunkMap methods a
 * and b, called on the chunk provider's field a.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_19_R3.tasks;

import dev.lone.serverbooster.entities_tracking.nms.EntitiesWorldCache;
import dev.lone.serverbooster.entities_tracking.nms.impl.v1_19_R3.NMSEntityTracker;
import dev.lone.serverbooster.main.Config;
import dev.lone.serverbooster.main.ReflectionUtils;
import dev.lone.serverbooster.main.BaseProcess;
import dev.lone.serverbooster.main.PluginUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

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

    private static Method addEntityMethod;
    private static EntitiesOptimizerProcess instance;

    private EntitiesOptimizerProcess(Plugin pl)
    {
        super(pl);
    }

    /**
     * Lazily creates the single instance on the first call, using whatever PluginUtils.plugin
     * holds at that moment.
     */
    public static EntitiesOptimizerProcess getInstance()
    {
        if (instance == null)
            instance = new EntitiesOptimizerProcess(PluginUtils.plugin);
        return instance;
    }

    static
    {
        try
        {
            addEntityMethod = ReflectionUtils.getAccessibleMethod(PlayerChunkMap.class, "a", Entity.class);
        }
        catch (SecurityException | IllegalArgumentException | NoSuchMethodException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void run()
    {
        // No pass runs while a scheduler has its optimizing flag set, so queues are not drained
        // while they are being filled.
        if (EntitiesOptimizerScheduler.isOptimizing())
            return;

        for (String worldName : data.keySet())
        {
            EntitiesWorldCache worldCache = data.get(worldName);

            WorldServer worldServer = (WorldServer) worldCache.getWorldServer();
            // Worlds for which c() is true are skipped, checked once before and again after
            // fetching the chunk provider.
            if (worldServer.c())
                continue;
            try
            {
                ChunkProviderServer cps = worldServer.k();
                if (worldServer.c())
                    continue;

                // Each disable step runs before its matching enable step. An entity that sits in
                // both ticking queues therefore ends the pass ticking, because activateEntity
                // overwrites what disableTicking set.
                disableTicking(worldCache, worldServer);
                enableTicking(worldCache, worldServer);
                disableTracking(worldCache, cps);
                enableTracking(worldCache, cps);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void queueTrackingDisable(Entity entity, String worldName)
    {
        if (!data.containsKey(worldName))
            return;
        EntitiesWorldCache cache = data.get(worldName);
        // The value of af() keys the entity in every queue and is the id that trackEntity checks.
        // Removing it from the enable map keeps a later enable pass from re-tracking an entity
        // that was just queued for untracking.
        cache.getTrackingEnableEntities().remove(entity.af());
        cache.getTrackingDisableIds().add(entity.af());
        cache.getTrackingDisableEntities().add(entity);
    }

    public void queueTickingDisable(int entityID, String worldName)
    {
        if (!data.containsKey(worldName))
            return;
        EntitiesWorldCache cache = data.get(worldName);
        cache.getTickingEnableEntities().remove(entityID);
        cache.getTickingDisableIds().add(entityID);
    }

    public void disableTicking(EntitiesWorldCache worldCache, WorldServer worldServer)
    {
        int count = 0;
        // Each id is looked up again through E(). Ids that now resolve to null or to an invalid
        // entity are skipped and not counted.
        for (int id : worldCache.getTickingDisableIds())
        {
            Entity nmsEntity = worldServer.E().a(id);
            if (nmsEntity == null || !nmsEntity.valid)
                continue;
            // Integer.MIN_VALUE is the lowest tick value possible, the opposite of activateEntity,
            // which stamps the current tick.
            nmsEntity.activatedTick = Integer.MIN_VALUE;
            if (nmsEntity instanceof EntityInsentient)
                ((EntityInsentient) nmsEntity).aware = false;
            count++;
        }

        if (Config.isLogToConsole() && worldCache.getTickingDisableIds().size() > 0)
        {
            PluginUtils.sendConsole(ChatColor.GOLD + "Disabled Ticking " + count + "/"
                    + worldServer.k().a.L.size() + " entities in "
                    + worldCache.getWorldName());
        }
        // All ids are cleared, including skipped ones, so each queued id is tried only once.
        worldCache.getTickingDisableIds().clear();
    }

    public void enableTicking(EntitiesWorldCache worldCache, WorldServer worldServer)
    {
        // activateEntity reads only its entity argument, so the null and -1 values have no effect.
        for (int id : worldCache.getTickingEnableEntities().keySet())
            activateEntity(null, null, -1, worldCache.getTickingEnableEntities().get(id));

        if (Config.isLogToConsole() && worldCache.getTickingEnableEntities().size() > 0)
        {
            PluginUtils.sendConsole(ChatColor.YELLOW + "Enabled Ticking " + worldCache.getTickingEnableEntities().size() + "/"
                    + worldServer.k().a.L.size() + " entities in "
                    + worldCache.getWorldName());
        }
        worldCache.getTickingEnableEntities().clear();
    }

    public void disableTracking(EntitiesWorldCache worldCache, ChunkProviderServer chunkProvider)
    {
        NMSEntityTracker.untrackEntities(chunkProvider, worldCache.getTrackingDisableEntities());

        if (Config.isLogToConsole() && worldCache.getTrackingDisableIds().size() > 0)
        {
            // The total adds the untracked count back onto the size of L. For example, 40 left in
            // L and 10 queued logs "Disabled Tracking 10/50".
            int totalEntities = ((WorldServer) worldCache.getWorldServer()).k().a.L
                    .size() + worldCache.getTrackingDisableIds().size();
            PluginUtils.sendConsole(ChatColor.BLUE + "Disabled Tracking " + worldCache.getTrackingDisableIds().size() + "/"
                    + totalEntities + " entities in " + worldCache.getWorldName());
        }
        worldCache.getTrackingDisableIds().clear();
        worldCache.getTrackingDisableEntities().clear();
    }

    public void enableTracking(EntitiesWorldCache worldCache, ChunkProviderServer cps)
    {
        try
        {
            // A reflection failure aborts the remaining entries. The map is still cleared below,
            // so those entries are dropped rather than retried.
            for (var map : worldCache.getTrackingEnableEntities().entrySet())
                trackEntity(null, cps, map.getKey(), map.getValue());
        }
        catch (IllegalAccessException | InvocationTargetException e1)
        {
            e1.printStackTrace();
        }
        if (Config.isLogToConsole() && worldCache.getTrackingEnableEntities().size() > 0)
        {
            PluginUtils.sendConsole(ChatColor.DARK_GREEN + "Enabled Tracking " + worldCache.getTrackingEnableEntities().size()
                    + "/" + ((WorldServer) worldCache.getWorldServer()).k().a.L.size()
                    + " entities in " + worldCache.getWorldName());
        }
        worldCache.getTrackingEnableEntities().clear();
    }

    /**
     * Only nmsEntity is used. Null or invalid entities are ignored; otherwise activatedTick is set
     * to the current server tick and EntityInsentient entities become aware again.
     */
    public void activateEntity(@Nullable String worldName, @Nullable WorldServer worldServer, int entityID,
            net.minecraft.world.entity.Entity nmsEntity)
    {
        if (nmsEntity == null)
            return;
        if (!nmsEntity.valid)
            return;
        nmsEntity.activatedTick = MinecraftServer.currentTick;
        if (nmsEntity instanceof EntityInsentient)
            ((EntityInsentient) nmsEntity).aware = true;
    }

    public void trackEntity(@Nullable String worldName, @Nullable ChunkProviderServer chunkProvider, int entityID,
            net.minecraft.world.entity.Entity nmsEntity) throws IllegalAccessException, InvocationTargetException
    {
        // A null provider is resolved by world name from the cache. If that world has no cache,
        // the entity stays untracked.
        if (chunkProvider == null)
        {
            EntitiesWorldCache worldCache = data.get(worldName);
            if (worldCache == null)
                return;
            chunkProvider = ((WorldServer) worldCache.getWorldServer()).k();
        }
        // An entity already in L under entityID, or no longer valid, is not added again, so
        // calling this a second time for a tracked entity does nothing.
        if (chunkProvider.a.L.containsKey(entityID) || !nmsEntity.valid)
            return;
        addEntityMethod.invoke(chunkProvider.a, nmsEntity);
    }
}
