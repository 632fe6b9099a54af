/*
 * Singleton repeating task that applies entity optimizations queued in per-world
 * EntitiesWorldCache objects, keyed by world name in the data map. EntitiesOptimizerScheduler
 * fills the disable queues through the schedule methods. Every 61 ticks, run() drains each world's
 * queues in a fixed order: ticking disables, ticking enables, tracking disables, then tracking
 * enables, clearing each queue after use. Ticking is switched off by setting activatedTick to
 * Integer.MIN_VALUE and clearing aware, and back on by setting it to the current tick. Tracking is
 * restored by calling PlayerChunkMap.addEntity through reflection.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_17_R1.tasks;

import dev.lone.serverbooster.entities_tracking.nms.EntitiesWorldCache;
import dev.lone.serverbooster.entities_tracking.nms.impl.v1_17_R1.NMSEntityTracker;
import dev.lone.serverbooster.main.Config;
import dev.lone.serverbooster.main.ReflectionUtils;
import dev.lone.serverbooster.main.PluginUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkProviderServer;
import net.minecraft.server.level.PlayerChunkMap;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityInsentient;

import org.bukkit.ChatColor;
import org.bukkit.craftbukkit.libs.jline.internal.Nullable;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

public class EntitiesOptimizerProcess extends BukkitRunnable
{
    /**
     * Raw map from world name to EntitiesWorldCache; NMSHandler adds and removes entries, and
     * every method here reads it.
     */
    private Map data = new HashMap();

    private EntitiesOptimizerProcess(Plugin plugin)
    {
        // The task starts itself on construction, so getting the instance is enough to begin the
        // cycle, with the first run 61 ticks later.
        runTaskTimer(plugin, 61, 61);
    }

    @Override
    public void run()
    {
        // Skipped while the scheduler is filling the queues, so a queue is never drained while it
        // is still being built.
        if (EntitiesOptimizerScheduler.isOptimizing()) return;
        for (String worldName : (Set<String>) data.keySet())
        {
            EntitiesWorldCache worldCache = (EntitiesWorldCache) data.get(worldName);

            WorldServer nmsWorld = (WorldServer) worldCache.getWorldServer();
            // A world whose c() returns true is skipped for this run and keeps its queues for a
            // later run.
            if (nmsWorld.c()) continue;
            try
            {
                ChunkProviderServer cps = nmsWorld.getChunkProvider();
                if (nmsWorld.c()) continue;

                //Disable ticking on pending entities to optimize
                disableTicking(worldCache, nmsWorld);
                //Re-enable ticking on pending entities
                enableTicking(worldCache, nmsWorld);
                //Disable tracking on pending entities to optimize
                disableTracking(worldCache, cps);
                //Re-enable tracking on pending entities
                enableTracking(worldCache, cps);
            }
            catch (IllegalArgumentException e)
            {
                // An IllegalArgumentException in one world is printed, and the loop goes on to the
                // next world.
                e.printStackTrace();
            }
        }
    }


    private static Field entityCountField;
    private static Field activatedTickField;
    private static Method addEntityMethod;

    static
    {
        try
        {
            // A failed lookup is only printed, which leaves the handles null.
            activatedTickField = ReflectionUtils.getAccessibleField(net.minecraft.world.entity.Entity.class, "b");
            addEntityMethod = ReflectionUtils.getAccessibleMethod(PlayerChunkMap.class, "addEntity", net.minecraft.world.entity.Entity.class);
        }
        catch (NoSuchFieldException | SecurityException | IllegalArgumentException | NoSuchMethodException e)
        {
            e.printStackTrace();
        }
    }
    private static EntitiesOptimizerProcess instance;

    /**
     * Creates and starts the instance on first use, so PluginUtils.plugin must already be set by
     * then.
     */
    public static EntitiesOptimizerProcess getInstance()
    {
        if (instance == null)
            instance = new EntitiesOptimizerProcess(PluginUtils.plugin);
        return instance;
    }

    public Map getData()
    {
        return data;
    }


    public void scheduleTrackingDisable(Entity nmsEntity, String worldName)
    {
        // Ignored for worlds without a cache. A pending tracking enable for the same id is
        // cancelled so the disable wins. The id is queued for the log count and the entity object
        // for the actual untracking.
        if (!data.containsKey(worldName)) return;
        ((EntitiesWorldCache) data.get(worldName)).getTrackingEnableEntities().remove(nmsEntity.getId());
        ((EntitiesWorldCache) data.get(worldName)).getTrackingDisableIds().add(nmsEntity.getId());
        ((EntitiesWorldCache) data.get(worldName)).getTrackingDisableEntities().add(nmsEntity);
    }

    public void scheduleTickingDisable(int entityId, String worldName)
    {
        // Same pattern for ticking: a pending enable for the id is dropped and the id is queued
        // for the next disableTicking.
        if (!data.containsKey(worldName)) return;
        ((EntitiesWorldCache) data.get(worldName)).getTickingEnableEntities().remove(entityId);
        ((EntitiesWorldCache) data.get(worldName)).getTickingDisableIds().add(entityId);
    }

    /**
     * Resolves each queued id through nmsWorld.G.d().a and skips ids that no longer resolve or
     * whose entity is not valid. The queue is cleared at the end either way, so missing ids are
     * never retried.
     */
    public void disableTicking(EntitiesWorldCache worldCache, WorldServer nmsWorld)
    {
        int disabledTickingCount = 0;
        int entityId;
        Iterator iterator = worldCache.getTickingDisableIds().iterator();


        while (iterator.hasNext())
        {
            entityId = (Integer) iterator.next();
            net.minecraft.world.entity.Entity nmsEntity = (net.minecraft.world.entity.Entity) nmsWorld.G.d().a(entityId);
            if (nmsEntity == null || !nmsEntity.valid) continue;
            // Integer.MIN_VALUE keeps activatedTick far below any current tick; clearing aware is
            // what NMSHandler.isAware reads back.
            nmsEntity.activatedTick = Integer.MIN_VALUE;
            if(nmsEntity instanceof EntityInsentient)
                ((EntityInsentient) nmsEntity).aware = false;
            disabledTickingCount++;

        }

        // Logs only when something was queued; e.g. 3 ids queued with one entity already gone logs
        // 2 over getChunkProvider().a.G.size().
        if (Config.isLogToConsole() && worldCache.getTickingDisableIds().size() > 0)
            PluginUtils.sendConsole(ChatColor.GOLD + "Disabled Ticking " + disabledTickingCount + "/" + nmsWorld.getChunkProvider().a.G.size() + " entities in " + worldCache.getWorldName());
        worldCache.getTickingDisableIds().clear();
    }

    public void enableTicking(EntitiesWorldCache worldCache, WorldServer nmsWorld)
    {
        int entityId;
        Iterator iterator = worldCache.getTickingEnableEntities().keySet().iterator();

        while (iterator.hasNext())
        {
            entityId = (Integer) iterator.next();
            // setEntityTicking uses only the entity, so null names and -1 are passed for the other
            // arguments.
            setEntityTicking(null, null, -1, worldCache.getTickingEnableEntities().get(entityId));
        }

        if (Config.isLogToConsole() && worldCache.getTickingEnableEntities().size() > 0)
            PluginUtils.sendConsole(ChatColor.YELLOW + "Enabled Ticking " + worldCache.getTickingEnableEntities().size() + "/" + nmsWorld.getChunkProvider().a.G.size() + " entities in " + worldCache.getWorldName());

        // Cleared only after logging, because the log uses the queue size as its count.
        worldCache.getTickingEnableEntities().clear();
    }


    public void disableTracking(EntitiesWorldCache worldCache, ChunkProviderServer cps)
    {
        // The queued entity objects are untracked by NMSEntityTracker.untrackEntities; the
        // separate id queue only feeds the log.
        NMSEntityTracker.untrackEntities(cps, worldCache.getTrackingDisableEntities());
        if (Config.isLogToConsole() && worldCache.getTrackingDisableIds().size() > 0)
        {
            // Adds the queued count to getChunkProvider().a.G.size(), e.g. 40 + 5 logs 5/45.
            int tot = ((WorldServer)worldCache.getWorldServer()).getChunkProvider().a.G.size() + worldCache.getTrackingDisableIds().size();
            PluginUtils.sendConsole(ChatColor.BLUE + "Disabled Tracking " + worldCache.getTrackingDisableIds().size() + "/" + tot + " entities in " + worldCache.getWorldName());
        }

        // Both queues are cleared so the same entities are not untracked again on the next run.
        worldCache.getTrackingDisableIds().clear();
        worldCache.getTrackingDisableEntities().clear();
    }

    public void enableTracking(EntitiesWorldCache worldCache, ChunkProviderServer cps)
    {
        try
        {
            Iterator iterator = worldCache.getTrackingEnableEntities().entrySet().iterator();

            while (iterator.hasNext())
            {
                Entry<Integer, net.minecraft.world.entity.Entity> entry = (Entry) iterator.next();
                // The chunk provider is passed in, so addEntityToTracker skips the cache lookup;
                // ids already present in cps.a.G and invalid entities are skipped there.
                addEntityToTracker(null, cps, entry.getKey(), entry.getValue());
            }
        }
        catch (IllegalAccessException | InvocationTargetException e)
        {
            // A reflection failure stops the remaining re-adds, but the queue is still logged and
            // cleared below.
            e.printStackTrace();
        }

        if (Config.isLogToConsole() && worldCache.getTrackingEnableEntities().size() > 0)
            PluginUtils.sendConsole(ChatColor.DARK_GREEN + "Enabled Tracking " + worldCache.getTrackingEnableEntities().size() + "/" + ((WorldServer)worldCache.getWorldServer()).getChunkProvider().a.G.size() + " entities in " + worldCache.getWorldName());

        worldCache.getTrackingEnableEntities().clear();
    }


    /**
     * Undoes disableTicking: activatedTick becomes MinecraftServer.currentTick and aware becomes
     * true again. Null or invalid entities are ignored, and the names and id are unused.
     */
    public void setEntityTicking(@Nullable String worldName, @Nullable WorldServer nmsWorld, int entityId, net.minecraft.world.entity.Entity nmsEntity)
    {
        if (nmsEntity == null) return;
        if (!nmsEntity.valid) return;
        nmsEntity.activatedTick = MinecraftServer.currentTick;
        if(nmsEntity instanceof EntityInsentient)
            ((EntityInsentient) nmsEntity).aware = true;
    }



    /**
     * Needs either a chunk provider or the name of a world that has a cache; when cps is null, the
     * provider comes from that cache, and an unknown world returns quietly.
     */
    public void addEntityToTracker(@Nullable String worldName, @Nullable ChunkProviderServer cps, int entityId, net.minecraft.world.entity.Entity nmsEntity) throws IllegalAccessException, InvocationTargetException
    {
        if(cps == null)
        {
            EntitiesWorldCache worldCache = (EntitiesWorldCache) data.get(worldName);
            if(worldCache == null) return;
            cps = ((WorldServer)worldCache.getWorldServer()).getChunkProvider();
        }

        // Returns early if cps.a.G already holds this id or the entity is invalid, so nothing is
        // added twice.
        if (cps.a.G.containsKey(entityId) || !nmsEntity.valid) return;

        // Exceptions thrown inside addEntity reach the caller wrapped in
        // InvocationTargetException.
        addEntityMethod.invoke(cps.a, nmsEntity);
    }
}
