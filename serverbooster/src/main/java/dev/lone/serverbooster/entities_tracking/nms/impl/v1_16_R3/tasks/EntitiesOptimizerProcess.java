/*
 * Holds, per world name, the entities scheduled to stop or resume tracking and ticking, and
 * applies those schedules to server internals. Schedulers call disableTracking and disableTicking
 * to move ids into a world's disable lists. run then applies and clears, for each cached world,
 * the disable lists and the enable maps. Ticking is stopped by pushing activatedTick far back and
 * clearing a mob's awareness, and it resumes when activatedTick is stamped with the current tick.
 * Tracking is restored by calling the chunk map's private addEntity through reflection. One shared
 * instance from getInstance owns the data map that the other classes read.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_16_R3.tasks;

import dev.lone.serverbooster.entities_tracking.nms.EntitiesWorldCache;
import dev.lone.serverbooster.entities_tracking.nms.impl.v1_16_R3.NMSEntityTracker;
import dev.lone.serverbooster.main.BaseProcess;
import dev.lone.serverbooster.main.Config;
import dev.lone.serverbooster.main.PluginUtils;
import dev.lone.serverbooster.main.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import net.minecraft.server.v1_16_R3.ChunkProviderServer;
import net.minecraft.server.v1_16_R3.Entity;
import net.minecraft.server.v1_16_R3.EntityInsentient;
import net.minecraft.server.v1_16_R3.MinecraftServer;
import net.minecraft.server.v1_16_R3.PlayerChunkMap;
import net.minecraft.server.v1_16_R3.WorldServer;

import org.bukkit.ChatColor;
import org.bukkit.craftbukkit.libs.jline.internal.Nullable;
import org.bukkit.plugin.Plugin;

public class EntitiesOptimizerProcess extends BaseProcess
{
    /**
     * Lazily created singleton. All tasks and the NMS handler go through it, so they share one
     * per-world data map.
     */
    private static EntitiesOptimizerProcess instance;
    /**
     * Reflective handle to PlayerChunkMap's addEntity, made accessible once at class load. If the
     * lookup fails, the error is printed and the field stays null.
     */
    private static Method addEntityMethod;

    static
    {
        try
        {
            addEntityMethod = ReflectionUtils.getAccessibleMethod(PlayerChunkMap.class, "addEntity", Entity.class);
        }
        catch (SecurityException | IllegalArgumentException | NoSuchMethodException e)
        {
            e.printStackTrace();
        }
    }

    private EntitiesOptimizerProcess(Plugin plugin)
    {
        super(plugin);
    }

    /**
     * The instance is built on the first call with the plugin held in PluginUtils, so that field
     * must be set before any caller reaches this.
     */
    public static EntitiesOptimizerProcess getInstance()
    {
        if (instance == null)
            instance = new EntitiesOptimizerProcess(PluginUtils.plugin);
        return instance;
    }

    @Override
    public void run()
    {
        // The whole pass is skipped while an optimizer scheduler is collecting ids, so the lists
        // are never applied while they are still being filled.
        if (EntitiesOptimizerScheduler.isRunning())
            return;

        for (String worldName : data.keySet())
        {
            EntitiesWorldCache cache = data.get(worldName);
            WorldServer world_server = (WorldServer) cache.getWorldServer();

            // Worlds for which m_() returns true are skipped for this pass.
            if (world_server.m_())
                continue;

            try
            {
                ChunkProviderServer chunk_provider = world_server.getChunkProvider();

                // A world whose tickingEntities flag is set is left for a later pass, so entity
                // fields are not changed while that flag is up.
                if (world_server.tickingEntities)
                    continue;

                // Disable runs before enable for both ticking and tracking. When an id sits in
                // both the disable list and the enable map, activatedTick is first set to
                // Integer.MIN_VALUE and then stamped with the current tick, so the enable step
                // wins.
                disableTickingEntities(cache, world_server);
                enableTickingEntities(cache, world_server);

                disableTrackingEntities(cache, chunk_provider);
                enableTrackingEntities(cache, chunk_provider);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
        }
    }



    /**
     * Schedules an entity to lose tracking. The entity is taken out of the enable map so that a
     * later enable pass won't re-add it, and it is recorded both by id and by reference. Worlds
     * without a cache are ignored.
     */
    public void disableTracking(Entity entity, String worldName)
    {
        if (!data.containsKey(worldName))
            return;
        EntitiesWorldCache cache = data.get(worldName);
        cache.getTrackingEnableEntities().remove(entity.getId());
        cache.getTrackingDisableIds().add(entity.getId());
        cache.getTrackingDisableEntities().add(entity);
    }

    /**
     * Works like disableTracking for ticking, but only the id is kept; the entity is looked up
     * again in entitiesById when the list is applied.
     */
    public void disableTicking(int entityId, String worldName)
    {
        if (!data.containsKey(worldName))
            return;
        EntitiesWorldCache cache = data.get(worldName);
        cache.getTickingEnableEntities().remove(entityId);
        cache.getTickingDisableIds().add(entityId);
    }

    public void disableTickingEntities(EntitiesWorldCache cache, WorldServer world_server)
    {
        int disabled_ticking_count = 0;
        for (int id : cache.getTickingDisableIds())
        {
            // Entities removed or invalidated since scheduling are skipped, but their ids are
            // still cleared below. For example, 10 ids with 2 gone logs "Disabled Ticking 8/…".
            Entity entity = world_server.entitiesById.get(id);
            if (entity == null || !entity.valid)
                continue;

            // Activation tick far in the past keeps the entity inactive
            entity.activatedTick = Integer.MIN_VALUE;
            // aware and goalFloat are cleared only on mob handles; other entities get only the
            // activatedTick change.
            if (entity instanceof EntityInsentient)
            {
                ((EntityInsentient) entity).aware = false;
                ((EntityInsentient) entity).goalFloat = null;
            }
            disabled_ticking_count++;
        }
        if (Config.isLogToConsole() && cache.getTickingDisableIds().size() > 0)
            PluginUtils.sendConsole(ChatColor.GOLD + "Disabled Ticking " + disabled_ticking_count + "/" +
                    ((WorldServer) cache.getWorldServer()).entitiesById.size() + " entities in " + cache.getWorldName());

        // Clearing after each apply means each scheduled id is applied at most once, and a new
        // scheduler pass must add it again.
        cache.getTickingDisableIds().clear();
    }

    public void enableTickingEntities(EntitiesWorldCache cache, WorldServer world_server)
    {
        for (int id : cache.getTickingEnableEntities().keySet())
        {
            // The map value is cast through Object because its declared value type is not the NMS
            // Entity type used here.
            Entity entity = (Entity) (Object) cache.getTickingEnableEntities().get(id);
            if (entity == null || !entity.valid)
                continue;

            // Stamping the current tick undoes the Integer.MIN_VALUE written when ticking was
            // disabled.
            entity.activatedTick = MinecraftServer.currentTick;
            if (!(entity instanceof EntityInsentient))
                continue;

            if (!((EntityInsentient) entity).aware)
                ((EntityInsentient) entity).aware = true;
        }
        if (Config.isLogToConsole() && cache.getTickingEnableEntities().size() > 0)
            PluginUtils.sendConsole(ChatColor.YELLOW + "Enabled Ticking " + cache.getTickingEnableEntities().size() + "/" +
                    ((WorldServer) (cache.getWorldServer())).entitiesById.size() + " entities in " + cache.getWorldName());
        cache.getTickingEnableEntities().clear();
    }

    public void disableTrackingEntities(EntitiesWorldCache cache, ChunkProviderServer chunk_provider)
    {
        // The collected entity references are handed to NMSEntityTracker with the chunk provider.
        // The id list is used here only for the count in the log.
        NMSEntityTracker.retrackEntities(chunk_provider, cache.getTrackingDisableEntities());

        // The denominator adds the disabled count to the entitiesById size; for example, 5
        // disabled in a world holding 100 entities logs "5/105".
        if (Config.isLogToConsole() && cache.getTrackingDisableIds().size() > 0)
            PluginUtils.sendConsole(ChatColor.BLUE + "Disabled Tracking " + cache.getTrackingDisableIds().size() + "/" +
                    (
                            ((WorldServer) ((cache.getWorldServer()))).entitiesById.size()+
                            cache.getTrackingDisableIds().size()
                    ) +
                            " entities in " + cache.getWorldName());

        cache.getTrackingDisableIds().clear();
        cache.getTrackingDisableEntities().clear();
    }

    public void enableTrackingEntities(EntitiesWorldCache cache, ChunkProviderServer chunk_provider)
    {
        try
        {
            // The raw double cast lets the map be read as Integer-to-Entity entries. The try wraps
            // the whole loop, so an exception ends the pass for the remaining entries of this
            // world, and the map is cleared below either way.
            for (Map.Entry<Integer, Entity> entry : ((Map<Integer, Entity>) (Map) cache.getTrackingEnableEntities()).entrySet())
            {
                enableTracking(null, chunk_provider, entry.getKey(), entry.getValue());
            }
        }
        catch (IllegalAccessException | InvocationTargetException e)
        {
            e.printStackTrace();
        }
        if (Config.isLogToConsole() && cache.getTrackingEnableEntities().size() > 0)
            PluginUtils.sendConsole(ChatColor.DARK_GREEN + "Enabled Tracking " + cache.getTrackingEnableEntities().size() + "/" +
                    ((WorldServer) ((cache.getWorldServer()))).entitiesById.size() + " entities in " + cache.getWorldName());

        cache.getTrackingEnableEntities().clear();
    }


    /**
     * Resumes one entity's ticking immediately, bypassing the cache lists. With no world server
     * given, the world name must have a cache or the call does nothing. A null or invalid entity
     * is ignored.
     */
    public void enableTicking(@Nullable String worldName, @Nullable WorldServer world_server, int entity_id, Entity entity)
    {
        if (entity == null)
            return;

        if (!entity.valid)
            return;

        if (world_server == null)
        {
            EntitiesWorldCache cache = data.get(worldName);
            if (cache == null)
                return;
            world_server = (WorldServer) cache.getWorldServer();
        }

        entity.activatedTick = MinecraftServer.currentTick;
        if (!(entity instanceof EntityInsentient))
            return;

        if (!((EntityInsentient) entity).aware)
            ((EntityInsentient) entity).aware = true;
    }

    /**
     * Re-adds one entity to the chunk map's tracking if it is still valid and not already tracked
     * there. With no chunk provider, the world name is looked up in the cache, and the call
     * returns when none exists. The presence check uses entity_id, so callers pass the entity's
     * own id, and the entity must be non-null because its valid flag is read unchecked.
     */
    public void enableTracking(@Nullable String worldName, @Nullable ChunkProviderServer chunk_provider, int entity_id, Entity entity) throws IllegalAccessException, InvocationTargetException
    {
        if (chunk_provider == null)
        {
            EntitiesWorldCache cache = data.get(worldName);
            if (cache == null)
                return;
            chunk_provider = ((WorldServer) cache.getWorldServer()).getChunkProvider();
        }

        if (chunk_provider.playerChunkMap.trackedEntities.containsKey(entity_id) || !entity.valid)
            return;

        // addEntity is private on PlayerChunkMap, hence the reflective call. Exceptions from it
        // propagate to the caller.
        addEntityMethod.invoke(chunk_provider.playerChunkMap, entity);
    }
}
