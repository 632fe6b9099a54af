/*
 * Applies queued per-world changes to which entities tick, which are tracked for players and which
 * have AI, running as a Bukkit task every 61 ticks. Other code calls the mark methods to move an
 * entity between paired disable and enable queues in that world's WorldData. run then drains each
 * queue against the server's entitiesById, against playerChunkMap.trackedEntities, or through
 * setAI. The single instance is created lazily from PluginUtils.plugin and holds the world-name to
 * WorldData map that Support114 fills. The add, restore and chunk methods change state immediately
 * and bypass the queues.
 */
package dev.lone.serverbooster.impl.ticking;

import dev.lone.serverbooster.main.Config;
import dev.lone.serverbooster.main.PluginUtils;
import dev.lone.serverbooster.impl.worlddata.WorldData;
import dev.lone.serverbooster.main.ReflectionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.v1_14_R1.ChunkProviderServer;
import net.minecraft.server.v1_14_R1.Entity;
import net.minecraft.server.v1_14_R1.EntityInsentient;
import net.minecraft.server.v1_14_R1.PlayerChunkMap;
import net.minecraft.server.v1_14_R1.WorldServer;

import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.craftbukkit.libs.jline.internal.Nullable;
import org.bukkit.entity.LivingEntity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

/*
This class periodically applies the queued ticking, tracking and AI changes of every registered world.
It uses the Reflection api, so if Spigot changes its variable names this plugin will not work!
 */
public class TickManager extends BukkitRunnable
{
    //Reflection Fields
    private static Field tickingEntitiesField, entityCountField;
    private static Method addEntityMethod;
    private static TickManager instance;
    /**
     * Maps each world name to its WorldData. The map is raw, so callers cast on read.
     */
    private Map worlds = new HashMap();

    /**
     * A failed lookup is printed and leaves its field null, and the lookups after it in the block
     * are not attempted.
     */
    static
    {
        try
        {
            tickingEntitiesField = ReflectionUtils.getAccessibleField(WorldServer.class, "tickingEntities");
            entityCountField = ReflectionUtils.getAccessibleField(net.minecraft.server.v1_14_R1.Entity.class, "entityCount");
            addEntityMethod = ReflectionUtils.getAccessibleMethod(PlayerChunkMap.class, "addEntity", new Class[]{Entity.class});
        }
        catch (NoSuchFieldException | SecurityException | IllegalArgumentException | NoSuchMethodException e)
        {
            e.printStackTrace();
        }
    }

    private TickManager(Plugin plugin)
    {
        // The first pass runs 61 ticks after construction, and later passes run every 61 ticks.
        runTaskTimer(plugin, 61L, 61L);
    }

    public static TickManager getInstance()
    {
        // Creates and schedules the task on first use, so PluginUtils.plugin must already be set
        // at that point.
        if (instance == null)
        {
            instance = new TickManager(PluginUtils.plugin);
        }
        return instance;
    }

    public Map getWorlds()
    {
        return worlds;
    }

    /*
    Marks an entity to stop being tracked.
    The next iteration it will remove these entities from the tracked entities of their world.
     */
    public void markTrackingDisabled(int entityId, String world)
    {
        ((WorldData)worlds.get(world)).getTrackingToEnable().remove(entityId);
        ((WorldData)worlds.get(world)).getTrackingToDisable().add(entityId);
    }

    public void onEntityAdded(net.minecraft.server.v1_14_R1.Entity entity, String world)
    {

    }

    /**
     * Removing the id from the enable queue first keeps it in only one queue of the pair, so the
     * latest mark wins. The world's WorldData must already exist in worlds.
     */
    public void markTickingDisabled(int entityId, String world)
    {
        ((WorldData)worlds.get(world)).getTickingToEnable().remove(entityId);
        ((WorldData)worlds.get(world)).getTickingToDisable().add(entityId);
    }

    /**
     * Stores the entity object as well as its id, because enableTicking must put the object back
     * into entitiesById.
     */
    public void markTickingEnabled(Entity entity, String world)
    {
        ((WorldData)worlds.get(world)).getTickingToDisable().remove(entity.getId());
        ((WorldData)worlds.get(world)).getTickingToEnable().put(entity.getId(), entity);
    }

    public void markAiDisabled(net.minecraft.server.v1_14_R1.Entity entity, String world)
    {
        // Only mobs whose AI is currently on are queued, and invulnerable ones are not queued.
        // Only disableAi fills aiDisabled, so the AI that is later restored is AI this code
        // switched off.
        if (entity instanceof EntityInsentient && !entity.isInvulnerable() && !((EntityInsentient)entity).isNoAI())
        {
            ((WorldData)worlds.get(world)).getAiToRestore().remove(entity.getId());
            ((WorldData)worlds.get(world)).getAiToDisable().put(entity.getId(), (LivingEntity)entity.getBukkitEntity());
        }
    }

    public void markAiEnabled(net.minecraft.server.v1_14_R1.Entity entity, String world)
    {
        // Queued without checking the entity's current AI; enableAi turns AI on for every queued
        // entity.
        if (entity instanceof EntityInsentient)
        {
            WorldData data = (WorldData)worlds.get(world);
            data.getAiToDisable().remove(entity.getId());
            data.getAiToRestore().put(entity.getId(), (LivingEntity)entity.getBukkitEntity());
        }
    }

    public void run()
    {
        // While EntityOptimizeTask reports that it is running, the whole pass is skipped and every
        // queue is kept for the next pass 61 ticks later.
        if(EntityOptimizeTask.isRunning())
        {
            return;
        }

        /*
        Here it iterates over all the worlds and skips the ones that are ticking their entities.
        It applies the collected changes of every type and clears the queues.
         */
        for (Object object : worlds.keySet())
        {
            String key = (String) object;

            WorldData data = (WorldData)worlds.get(key);
            WorldServer worldServer = data.getWorldServer();

            // Worlds for which b() returns true are skipped this pass and keep their queues.
            if (worldServer.b())
            {
                continue;
            }

            try
            {
                // Within a world, ticking changes are applied first, then AI, then tracking. In
                // each pair the disable queue runs first, and the mark methods keep an id out of
                // one queue of a pair when it is added to the other.
                ChunkProviderServer trackedEntities = worldServer.getChunkProvider();

                //Check world is NOT ticking
                if(tickingEntitiesField.getBoolean(worldServer))
                {
                    // The tickingEntities flag is read reflectively. While it is set, this world's
                    // queues are left for a later pass, so entitiesById is not changed during that
                    // time.
                    continue;
                }

                //Disable ticking to optimize entities.
                disableTicking(data, worldServer);

                //Enable ticking again to restore entities.
                enableTicking(data, worldServer);

                //Only disable AI from entities.
                disableAi(data);

                //Enable AI again for queued entities.
                enableAi(data);

                //Disable tracking of queued entities.
                disableTracking(data, trackedEntities);

                //Only enable tracking entities in queue which are marked as TRACKING
                enableTracking(data, trackedEntities);
            }
            catch (IllegalArgumentException | IllegalAccessException e)
            {
                // A failed reflective read skips the rest of this world's pass, but the other
                // worlds are still processed.
                e.printStackTrace();
            }
        }
    }

    public void disableTicking(WorldData data, WorldServer worldServer)
    {
        for (Object o : data.getTickingToDisable())
        {
            int i = (Integer) o;
            // Takes the entry out of the world's entitiesById map by id. The entity object itself
            // is not touched, so enableTicking or addTickingEntity can put it back.
            worldServer.entitiesById.remove(i);
        }

        if(Config.isLogToConsole() && data.getTickingToDisable().size() > 0)
        {
            // Logged before the queue is cleared, so it shows this batch against what remains in
            // entitiesById, for example 12/340.
            PluginUtils.plugin.getLogger().info(ChatColor.GOLD + "Disabled Ticking " + data.getTickingToDisable().size() + "/" + data.getWorldServer().entitiesById.size() + " entities in " + data.getWorldName());
        }

        data.getTickingToDisable().clear();
    }

    public void enableTicking(WorldData data, WorldServer worldServer)
    {
        for (Object entityId : data.getTickingToEnable().keySet())
        {
            int id = (Integer) entityId;
            try
            {
                Entity entity = (Entity)data.getTickingToEnable().get(id);
                // Skips null entities, invalid entities, and entities already present in
                // entitiesById under any id; containsValue scans every entry.
                if (entity == null || !entity.valid || worldServer.entitiesById.containsValue(entity))
                {
                    continue;
                }
                else
                {
                    // If another entity already holds this id, the entity is stored under a fresh
                    // id taken from Entity's static entityCount counter. For example, with the
                    // counter at 900 and id 57 taken, it goes in under 901. The entity's own id is
                    // not changed.
                    if (worldServer.entitiesById.containsKey(id))
                    {
                        int a = ((AtomicInteger)entityCountField.get(null)).incrementAndGet();
                        worldServer.entitiesById.put(a, entity);
                    }
                    else
                    {
                        worldServer.entitiesById.put(id, entity);
                    }
                }
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
        }

        if(Config.isLogToConsole() && data.getTickingToEnable().size() > 0)
        {
            PluginUtils.plugin.getLogger().info(ChatColor.YELLOW + "Enabled Ticking " + data.getTickingToEnable().size() + "/" + data.getWorldServer().entitiesById.size() + " entities in " + data.getWorldName());
        }

        // The queue is cleared even for entries that were skipped or failed, so they are not
        // retried.
        data.getTickingToEnable().clear();
    }

    public void disableAi(WorldData data)
    {
        for (Object o : data.getAiToDisable().keySet())
        {
            int i = (Integer) o;
            LivingEntity badEntity = (LivingEntity)data.getAiToDisable().get(i);
            badEntity.setAI(false);
            // Recorded by entity id so that restoreAi, enableAi and enableAiInChunk can later tell
            // which entities this code switched off.
            data.getAiDisabled().put(badEntity.getEntityId(), badEntity);
        }

        if(Config.isLogToConsole() && data.getAiToDisable().size() > 0)
        {
            PluginUtils.plugin.getLogger().info(ChatColor.BLUE + "Disabled AI " + data.getAiToDisable().size() + "/" + data.getWorldServer().entitiesById.size() + " entities in " + data.getWorldName());
        }

        data.getAiToDisable().clear();
    }

    public void enableAi(WorldData data)
    {
        for (Object o : data.getAiToRestore().keySet())
        {
            int j = (Integer) o;
            LivingEntity goodEntity = (LivingEntity)data.getAiToRestore().get(j);
            goodEntity.setAI(true);
            // Also removes the entity from aiDisabled, so a later restoreAi or chunk unload finds
            // nothing to undo for it.
            data.getAiDisabled().remove(goodEntity.getEntityId());
        }

        if(Config.isLogToConsole() && data.getAiToRestore().size() > 0)
        {
            PluginUtils.plugin.getLogger().info(ChatColor.YELLOW + "Enabled AI " + data.getAiToRestore().size() + "/" + data.getWorldServer().entitiesById.size() + " entities in " + data.getWorldName());
        }

        data.getAiToRestore().clear();
    }

    public void disableTracking(WorldData data, ChunkProviderServer chunkProvider)
    {
        for (Object o : data.getTrackingToDisable())
        {
            int i = (Integer) o;
            // Only the trackedEntities entry is removed by id here; removeEntity is not called,
            // unlike in TrackingHelper.untrackEntities.
            chunkProvider.playerChunkMap.trackedEntities.remove(i);
        }

        if(Config.isLogToConsole() && data.getTrackingToDisable().size() > 0)
        {
            PluginUtils.plugin.getLogger().info(ChatColor.BLUE + "Disabled Tracking " + data.getTrackingToDisable().size() + "/" + data.getWorldServer().entitiesById.size() + " entities in " + data.getWorldName());
        }

        data.getTrackingToDisable().clear();
    }

    public void enableTracking(WorldData data, ChunkProviderServer chunkProvider)
    {

        try
        {
            for (Object o : data.getTrackingToEnable().entrySet())
            {
                Map.Entry e = (Map.Entry)o;
                // A null world name is accepted because the chunk provider is passed directly, and
                // addTrackedEntity skips ids that are already tracked.
                addTrackedEntity(null, chunkProvider, ((Integer)e.getKey()), (Entity)e.getValue());
            }
        }
        catch (IllegalAccessException | InvocationTargetException e)
        {
            e.printStackTrace();
        }

        if(Config.isLogToConsole() && data.getTrackingToEnable().size() > 0)
        {
            PluginUtils.plugin.getLogger().info(ChatColor.DARK_GREEN + "Enabled Tracking " + data.getTrackingToEnable().size() + "/" + data.getWorldServer().entitiesById.size() + " entities in " + data.getWorldName());
        }

        data.getTrackingToEnable().clear();
    }

    /**
     * Immediate version of enableTicking for a single entity. worldName is read only when
     * worldServer is null, so at least one of them must be given. An id clash is resolved with a
     * fresh counter id, the same way enableTicking does it.
     */
    public void addTickingEntity(@Nullable String worldName, @Nullable WorldServer worldServer, int id, Entity entity) throws IllegalAccessException
    {
        if (worldServer == null)
        {
            worldServer = ((WorldData)worlds.get(worldName)).getWorldServer();
        }
        if (entity == null || !entity.valid || worldServer.entitiesById.containsValue(entity))
        {
            return;
        }
        if (worldServer.entitiesById.containsKey(id))
        {
            int a = ((AtomicInteger)entityCountField.get(null)).incrementAndGet();
            worldServer.entitiesById.put(a, entity);
        }
        else
        {
            worldServer.entitiesById.put(id, entity);
        }
    }

    /**
     * worldName is read only when serverProvider is null. An id already in trackedEntities returns
     * early; otherwise PlayerChunkMap.addEntity is invoked reflectively.
     */
    public void addTrackedEntity(@Nullable String worldName, @Nullable ChunkProviderServer serverProvider, int id, Entity entity) throws IllegalAccessException, InvocationTargetException
    {
        if (serverProvider == null)
        {
            serverProvider = ((WorldData)worlds.get(worldName)).getWorldServer().getChunkProvider();
        }
        if (serverProvider.playerChunkMap.trackedEntities.containsKey(id))
        {
            return;
        }
        addEntityMethod.invoke(serverProvider.playerChunkMap, new Object[]{entity});
    }

    public void restoreAi(LivingEntity entity)
    {
        WorldData data = (WorldData)worlds.get(entity.getWorld().getName());

        // Entities whose AI was not switched off by disableAi are left alone, so AI that is off
        // for other reasons stays off.
        if (!data.getAiDisabled().containsKey(entity.getEntityId()))
        {
            return;
        }

        entity.setAI(true);
        data.getAiDisabled().remove(entity.getEntityId());
    }

    /**
     * Immediately restores AI for each entity in the chunk that is listed in aiDisabled, and
     * removes it from aiToRestore so a later pass does not repeat the work. For example, 3 such
     * mobs in a world of 120 entities logs 3/120.
     */
    public void enableAiInChunk(Chunk chunk)
    {
        WorldData data = (WorldData)worlds.get(chunk.getWorld().getName());

        int count = 0;
        for (org.bukkit.entity.Entity en : chunk.getEntities())
        {
            if (((WorldData)worlds.get(chunk.getWorld().getName())).getAiDisabled().containsKey(en.getEntityId()))
            {
                data.getAiToRestore().remove(en.getEntityId());
                data.getAiDisabled().remove(en.getEntityId());
                ((LivingEntity)en).setAI(true);
                count += 1;
            }
        }

        if (Config.isLogToConsole() && count > 0)
        {
            PluginUtils.plugin.getLogger().info(ChatColor.YELLOW + "Enabled AI " + count + "/" + chunk.getWorld().getEntities().size() + " entities in unloaded chunk, world: " + chunk.getWorld().getName());
        }
    }
}
