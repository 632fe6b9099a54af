/*
 * Applies the optimizations that other tasks request per world, kept as queues in a WorldCache for
 * each world name: scanWorld calls disableTracking, disableTicking and disableAi, while
 * PlayerProximityTask re-adds entities to the tracker and the world's entity map directly and
 * resumes suspended AI. Every 61 ticks run drains each world's queues in a fixed order: ticking
 * off, ticking on, AI off, AI on, tracking off, tracking on. Each apply step clears its queue when
 * done, so a request is acted on once. Removal works by deleting ids from the world's entitiesById
 * map and the chunk map's trackedEntities map, with non-public members reached through reflection.
 */
package dev.lone.serverbooster.tasks;

import dev.lone.serverbooster.cache.WorldCache;
import dev.lone.serverbooster.main.Config;
import dev.lone.serverbooster.main.PluginUtils;
import dev.lone.serverbooster.main.ReflectionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.v1_15_R1.ChunkProviderServer;
import net.minecraft.server.v1_15_R1.Entity;
import net.minecraft.server.v1_15_R1.EntityInsentient;
import net.minecraft.server.v1_15_R1.PlayerChunkMap;
import net.minecraft.server.v1_15_R1.WorldServer;

import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.craftbukkit.libs.jline.internal.Nullable;
import org.bukkit.entity.LivingEntity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Optimizing algorithms
 */
public class EntityOptimizerTask extends BukkitRunnable
{
    /**
     * Looked up once in the static block below; when a lookup fails the exception is only printed
     * and the field stays null.
     */
    static private Field tickingEntitiesField;
    static private Field entityCountField;
    static private Method addEntityMethod;

    static
    {
        try
        {
            // run reads this boolean for each world and leaves the world alone while it is true.
            tickingEntitiesField = ReflectionUtils.getAccessibleField(WorldServer.class, "tickingEntities");
            // A static AtomicInteger, read with get(null), that supplies a fresh key when an
            // entity's own id is already taken in entitiesById.
            entityCountField = ReflectionUtils.getAccessibleField(Entity.class, "entityCount");
            // Invoked on the chunk map to register an entity for tracking again.
            addEntityMethod = ReflectionUtils.getAccessibleMethod(PlayerChunkMap.class, "addEntity", new Class[] {Entity.class});
        }
        catch (NoSuchFieldException | SecurityException | IllegalArgumentException | NoSuchMethodException e)
        {
            e.printStackTrace();
        }

    }

    private static EntityOptimizerTask instance;

    /**
     * WorldCache per world name; every method here looks worlds up by name and assumes an entry
     * exists, otherwise it fails with a NullPointerException.
     */
    private Map worlds = new HashMap();

    private EntityOptimizerTask(Plugin plugin)
    {
        // First run 61 ticks after creation, then every 61 ticks, about three seconds at 20 ticks
        // per second.
        runTaskTimer(plugin, 61L, 61L);
    }

    /**
     * Lazily creates the single instance; PluginUtils.plugin must already be set by the first
     * call.
     */
    public static EntityOptimizerTask getInstance()
    {
        if (instance == null)
        {
            instance = new EntityOptimizerTask(PluginUtils.plugin);
        }
        return instance;
    }

    public Map getWorlds()
    {
        return worlds;
    }

    /**
     * Moves the id from the tracking-restore queue into the disable set, so the latest request for
     * an id wins; queuing the same id twice has no extra effect.
     */
    public void disableTracking(int id, String worldName)
    {
        ((WorldCache) worlds.get(worldName)).getTrackingEntitiesToRestore().remove(Integer.valueOf(id));
        ((WorldCache) worlds.get(worldName)).getTrackingDisabledIds().add(Integer.valueOf(id));
    }

    public void trackEntity(Entity entity, String worldName)
    {
    }

    /**
     * Same pattern as disableTracking, for the ticking queues.
     */
    public void disableTicking(int id, String worldName)
    {
        ((WorldCache) worlds.get(worldName)).getTickingEntitiesToRestore().remove(Integer.valueOf(id));
        ((WorldCache) worlds.get(worldName)).getTickingDisabledIds().add(Integer.valueOf(id));
    }

    /**
     * The restore side stores the entity object rather than just its id, because
     * applyRestoredTicking has to put the object back into entitiesById.
     */
    public void enableTicking(Entity entity, String worldName)
    {
        ((WorldCache) worlds.get(worldName)).getTickingDisabledIds().remove(Integer.valueOf(entity.getId()));

        ((WorldCache) worlds.get(worldName)).getTickingEntitiesToRestore().put(Integer.valueOf(entity.getId()), entity);
    }

    /**
     * Only mobs that can be hurt and still have AI are queued; a pending restore for the id is
     * cancelled first. The Bukkit view is stored because setAI is called on it.
     */
    public void disableAi(Entity entity, String worldName)
    {
        if ((entity instanceof EntityInsentient) && (!entity.isInvulnerable()) && (!((EntityInsentient) entity).isNoAI()))
        {
            ((WorldCache) worlds.get(worldName)).getAiEntitiesToRestore().remove(Integer.valueOf(entity.getId()));
            ((WorldCache) worlds.get(worldName)).getAiEntitiesToDisable().put(Integer.valueOf(entity.getId()), (LivingEntity) entity.getBukkitEntity());
        }
    }

    /**
     * Cancels any pending AI disable for this id; AI that was turned off by something other than
     * this optimizer stays off.
     */
    public void enableAi(Entity entity, String worldName)
    {
        if ((entity instanceof EntityInsentient))
        {
            WorldCache w = ((WorldCache) worlds.get(worldName));
            w.getAiEntitiesToDisable().remove(Integer.valueOf(entity.getId()));
            // Only AI that this optimizer suspended is turned back on.
            if (w.getAiSuspendedEntities().containsKey(Integer.valueOf(entity.getId())))
                w.getAiEntitiesToRestore().put(Integer.valueOf(entity.getId()), (LivingEntity) entity.getBukkitEntity());
        }
    }

    public void run()
    {
        if (EntityScanTask.isRunning()) return;
        
        Iterator it = worlds.keySet().iterator();
        String worldName;
        while (it.hasNext())
        {
            worldName = (String) it.next();

            WorldCache w = ((WorldCache) worlds.get(worldName));

            WorldServer world = w.getWorld();

            // Worlds for which world.b() is true are skipped; their queues stay filled until a
            // later run.
            if (world.b()) continue;
            try
            {
                ChunkProviderServer chunkProvider = world.getChunkProvider();
                boolean isTicking = tickingEntitiesField.getBoolean(world);
                // Skipped work is not lost: the queues are kept and applied on the next run that
                // finds the flag clear.
                if (isTicking) continue;

                // Each step clears its own queue, so an exception in one step leaves the later
                // queues of this world untouched until the next run.
                applyDisabledTicking(w, world);
                applyRestoredTicking(w, world);
                applyAiDisable(w);
                applyAiRestore(w);
                applyTrackingDisable(w, chunkProvider);
                applyTrackingRestore(w, chunkProvider);
            }
            catch (IllegalArgumentException | IllegalAccessException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void applyDisabledTicking(WorldCache w, WorldServer world)
    {
        Iterator disEnt = w.getTickingDisabledIds().iterator();
        while (disEnt.hasNext())
        {
            int id = ((Integer) disEnt.next()).intValue();
            // Taking the id out of entitiesById is the step logged as disabled ticking; the entity
            // object is not kept here, so bringing it back needs enableTicking to queue it again.
            world.entitiesById.remove(id);
        }

        if ((Config.isLogToConsole()) && (w.getTickingDisabledIds().size() > 0))
        {
            // The ratio is queued ids over map entries left after removal, e.g. 5/120 when 5 ids
            // were queued and 120 entries remain; queued ids that were not in the map are counted
            // too.
            PluginUtils.plugin.getLogger().info(ChatColor.GOLD + "Disabled Ticking " + w.getTickingDisabledIds().size() + "/" + w.getWorld().entitiesById.size() + " entities in " + w.getWorldName());
        }

        w.getTickingDisabledIds().clear();
    }

    public void applyRestoredTicking(WorldCache w, WorldServer world)
    {
        Iterator enabledEnt = w.getTickingEntitiesToRestore().keySet().iterator();
        while (enabledEnt.hasNext())
        {
            int id = ((Integer) enabledEnt.next()).intValue();

            try
            {
                Entity entity = (Entity) w.getTickingEntitiesToRestore().get(Integer.valueOf(id));
                // Invalid or null entries are dropped, since the whole queue is cleared at the end
                // whatever happened to each entry.
                if ((entity != null) && (entity.valid))
                {
                    // An entity already in the map under any key is left alone; containsValue
                    // scans the whole map, so this check costs time linear in the world's entity
                    // count for every entry.
                    if (world.entitiesById.containsValue(entity)) continue;
                    if (world.entitiesById.containsKey(Integer.valueOf(id)))
                    {
                        // When another entity holds the old id, the entity goes in under a fresh
                        // counter value, e.g. id 42 taken and counter at 1000 gives key 1001; this
                        // code does not change the entity's own id, so the map key and getId()
                        // then differ.
                        int newId = ((AtomicInteger) entityCountField.get(null)).incrementAndGet();
                        world.entitiesById.put(Integer.valueOf(newId), entity);
                    }
                    else
                    {
                        world.entitiesById.put(Integer.valueOf(id), entity);
                    }
                }
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
        }

        if ((Config.isLogToConsole()) && (w.getTickingEntitiesToRestore().size() > 0))
        {
            // The count covers every queued entry, including the ones skipped above.
            PluginUtils.plugin.getLogger().info(ChatColor.YELLOW + "Enabled Ticking " + w.getTickingEntitiesToRestore().size() + "/" + w.getWorld().entitiesById.size() + " entities in " + w.getWorldName());
        }

        w.getTickingEntitiesToRestore().clear();
    }

    public void applyAiDisable(WorldCache w)
    {
        Iterator enabledAi = w.getAiEntitiesToDisable().keySet().iterator();
        while (enabledAi.hasNext())
        {
            int id = ((Integer) enabledAi.next()).intValue();
            LivingEntity entity = (LivingEntity) w.getAiEntitiesToDisable().get(Integer.valueOf(id));

            entity.setAI(false);

            // Keyed by the Bukkit entity id, the same id that enableAi, resumeSuspendedAi and
            // restoreAiInChunk look up.
            w.getAiSuspendedEntities().put(Integer.valueOf(entity.getEntityId()), entity);
        }

        if ((Config.isLogToConsole()) && (w.getAiEntitiesToDisable().size() > 0))
        {
            PluginUtils.plugin.getLogger().info(ChatColor.BLUE + "Disabled AI " + w.getAiEntitiesToDisable().size() + "/" + w.getWorld().entitiesById.size() + " entities in " + w.getWorldName());
        }

        w.getAiEntitiesToDisable().clear();
    }

    public void applyAiRestore(WorldCache w)
    {
        Iterator enabledAi = w.getAiEntitiesToRestore().keySet().iterator();
        while (enabledAi.hasNext())
        {
            int id = ((Integer) enabledAi.next()).intValue();
            LivingEntity entity = (LivingEntity) w.getAiEntitiesToRestore().get(Integer.valueOf(id));

            entity.setAI(true);

            // Once removed from the suspended map, a later enableAi for this id queues nothing.
            w.getAiSuspendedEntities().remove(Integer.valueOf(entity.getEntityId()));
        }

        if ((Config.isLogToConsole()) && (w.getAiEntitiesToRestore().size() > 0))
        {
            PluginUtils.plugin.getLogger().info(ChatColor.YELLOW + "Enabled AI " + w.getAiEntitiesToRestore().size() + "/" + w.getWorld().entitiesById.size() + " entities in " + w.getWorldName());
        }

        w.getAiEntitiesToRestore().clear();
    }

    public void applyTrackingDisable(WorldCache w, ChunkProviderServer chunkProvider)
    {
        Iterator disTracking = w.getTrackingDisabledIds().iterator();
        while (disTracking.hasNext())
        {
            int id = ((Integer) disTracking.next()).intValue();
            // scanWorld only reads entities that are still in trackedEntities, so an entity
            // removed here is not queued again until something re-adds it to the tracker.
            chunkProvider.playerChunkMap.trackedEntities.remove(Integer.valueOf(id));
        }

        if ((Config.isLogToConsole()) && (w.getTrackingDisabledIds().size() > 0))
        {
            PluginUtils.plugin.getLogger().info(ChatColor.BLUE + "Disabled Tracking " + w.getTrackingDisabledIds().size() + "/" + w.getWorld().entitiesById.size() + " entities in " + w.getWorldName());
        }

        w.getTrackingDisabledIds().clear();
    }

    public void applyTrackingRestore(WorldCache w, ChunkProviderServer chunkProvider)
    {
        // An exception from one entry ends the loop, and because the queue is still cleared below,
        // the entries after it are dropped.
        try
        {
            Iterator enabledTracking = w.getTrackingEntitiesToRestore().entrySet().iterator();
            while (enabledTracking.hasNext())
            {
                Map.Entry entry = (Map.Entry) enabledTracking.next();
                // The null world name is never read, because a chunk provider is passed in.
                addEntityToTracker(null, chunkProvider, ((Integer) entry.getKey()).intValue(), (Entity) entry.getValue());
            }
        }
        catch (IllegalAccessException | InvocationTargetException e)
        {
            e.printStackTrace();
        }

        if ((Config.isLogToConsole()) && (w.getTrackingEntitiesToRestore().size() > 0))
        {
            PluginUtils.plugin.getLogger().info(ChatColor.DARK_GREEN + "Enabled Tracking " + w.getTrackingEntitiesToRestore().size() + "/" + w.getWorld().entitiesById.size() + " entities in " + w.getWorldName());
        }

        w.getTrackingEntitiesToRestore().clear();
    }

    /**
     * Puts the entity back into the world's entity map, under a new id if its own id is taken
     */
    public void putEntityToWorld(@Nullable String worldName, @Nullable WorldServer world, int entityId, Entity entity) throws IllegalAccessException
    {
        // Either world or worldName must be given; with world null the name must have an entry in
        // worlds.
        if (world == null) world = ((WorldCache) worlds.get(worldName)).getWorld();
        if ((entity != null) && (entity.valid))
        {
            if (world.entitiesById.containsValue(entity)) return;

            if (world.entitiesById.containsKey(Integer.valueOf(entityId)))
            {
                int newId = ((AtomicInteger) entityCountField.get(null)).incrementAndGet();
                world.entitiesById.put(Integer.valueOf(newId), entity);
            }
            else
            {
                world.entitiesById.put(Integer.valueOf(entityId), entity);
            }
        }
    }

    /**
     * Registers the entity in the player chunk map tracker unless it is already tracked
     */
    public void addEntityToTracker(@Nullable String worldName, @Nullable ChunkProviderServer chunkProvider, int entityId, Entity entity) throws IllegalAccessException, InvocationTargetException
    {
        // Either chunkProvider or worldName must be given, as in putEntityToWorld.
        if (chunkProvider == null) chunkProvider = ((WorldCache) worlds.get(worldName)).getWorld().getChunkProvider();

        // Ids already tracked are skipped, so repeated calls for one entity invoke addEntity once.
        if (chunkProvider.playerChunkMap.trackedEntities.containsKey(Integer.valueOf(entityId))) return;

        // Anything addEntity throws arrives wrapped in InvocationTargetException, which callers
        // catch.
        addEntityMethod.invoke(chunkProvider.playerChunkMap, new Object[] {entity});
    }

    /**
     * Resume entity suspended by this plugin
     */
    public void resumeSuspendedAi(LivingEntity entity)
    {
        // A world without an entry in worlds makes this throw a NullPointerException on the next
        // line.
        WorldCache w = ((WorldCache) worlds.get(entity.getWorld().getName()));
        if (!w.getAiSuspendedEntities().containsKey(Integer.valueOf(entity.getEntityId()))) return;

        entity.setAI(true);

        w.getAiSuspendedEntities().remove(Integer.valueOf(entity.getEntityId()));
    }

    /**
     * Re-enables AI of the suspended entities in the given chunk
     */
    public void restoreAiInChunk(Chunk chunk)
    {
        // Restores at once instead of through the queue, and drops any queued restore for the same
        // id so applyAiRestore does not repeat it.
        WorldCache w = ((WorldCache) worlds.get(chunk.getWorld().getName()));

        int restored = 0;
        for (org.bukkit.entity.Entity entity : chunk.getEntities())
        {
            // Suspended ids come only from LivingEntity objects, so the cast below matches for the
            // entities that pass this check.
            if (((WorldCache) worlds.get(chunk.getWorld().getName())).getAiSuspendedEntities().containsKey(Integer.valueOf(entity.getEntityId())))
            {
                w.getAiEntitiesToRestore().remove(Integer.valueOf(entity.getEntityId()));
                w.getAiSuspendedEntities().remove(Integer.valueOf(entity.getEntityId()));
                ((LivingEntity) entity).setAI(true);

                restored++;
            }
        }

        if ((Config.isLogToConsole()) && (restored > 0))
        {
            // The denominator is the whole world's entity count, not the chunk's.
            PluginUtils.plugin.getLogger().info(ChatColor.YELLOW + "Enabled AI " + restored + "/" + chunk.getWorld().getEntities().size() + " entities in unloaded chunk, world: " + chunk.getWorld().getName());
        }
    }
}
