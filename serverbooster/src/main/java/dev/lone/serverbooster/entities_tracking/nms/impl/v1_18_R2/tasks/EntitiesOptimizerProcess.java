/*
 * Holds the per-world EntitiesWorldCache queues and applies them on a timer.
 * EntitiesOptimizerScheduler fills the disable queues through disableTrackingEntity and
 * disableTickingEntity. Every 61 ticks, run drains each cached world's ticking-disable,
 * ticking-enable, tracking-disable and tracking-enable queues in that order, clearing each after
 * use. getInstance creates the singleton lazily, which also starts its timer. A pass is skipped
 * while a scheduling pass is running. Disabling ticking sets activatedTick to Integer.MIN_VALUE
 * and clears aware, and restoreTicking writes the current tick and sets aware again.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_18_R2.tasks;

import dev.lone.serverbooster.entities_tracking.nms.EntitiesWorldCache;
import dev.lone.serverbooster.entities_tracking.nms.impl.v1_18_R2.NMSEntityTracker;
import dev.lone.serverbooster.main.Config;
import dev.lone.serverbooster.main.ReflectionUtils;
import dev.lone.serverbooster.main.PluginUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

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

/**
 * Applies the queued tracking and ticking changes of each cached world.
 */
public class EntitiesOptimizerProcess extends BukkitRunnable
{
    /**
     * Resolved once when the class loads; restoreTracking invokes it on a chunk provider's a map.
     */
    private static Method updatePlayersMethod;
    private static EntitiesOptimizerProcess instance;

    static {
        try {
            updatePlayersMethod = ReflectionUtils.getAccessibleMethod(PlayerChunkMap.class, "a", new Class[]{Entity.class});
        }
        catch (SecurityException | IllegalArgumentException | NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a world name to its EntitiesWorldCache. The queueing methods ignore any world that has
     * no entry here.
     */
    private final Map data = new HashMap();
    
    private EntitiesOptimizerProcess(Plugin plugin) {
        // The first run comes 61 ticks after the first getInstance call creates the object, and
        // later runs follow every 61 ticks.
        runTaskTimer(plugin, 61L, 61L);
    }

    /**
     * Disables and re-enables ticking and tracking of the queued entities of every cached world.
     */
    public void run() {
        if (EntitiesOptimizerScheduler.isRunning()) {
            return;
        }
        for (String worldName : (Set<String>) data.keySet()) {
            EntitiesWorldCache cache = (EntitiesWorldCache) data.get(worldName);
            WorldServer worldServer = (WorldServer) cache.getWorldServer();
            // The world handle is checked the same way before and after the chunk provider is
            // fetched. When the check is true the world is skipped for this pass and its queues
            // wait for the next one.
            if (worldServer.c()) {
                continue;
            }
            try
            {
                ChunkProviderServer chunkServer = worldServer.k();
                if (worldServer.c()) {
                    continue;
                }
                // Disables run before enables, so an entity sitting in both a disable and an
                // enable queue ends the pass enabled.
                disableTicking(cache, worldServer);
                enableTicking(cache, worldServer);
                disableTracking(cache, chunkServer);
                enableTracking(cache, chunkServer);
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }
    
    public static EntitiesOptimizerProcess getInstance() {
        if (instance == null) {
            // The first call creates the instance and starts its timer with PluginUtils.plugin, so
            // that field must already be set.
            instance = new EntitiesOptimizerProcess(PluginUtils.plugin);
        }
        return instance;
    }
    
    /**
     * @see #data
     */
    public Map getData() {
        return this.data;
    }

    /**
     * Queues the entity to stop being tracked by players.
     */
    public void disableTrackingEntity(Entity entity, String worldName) {
        // Unknown worlds are ignored. The entity leaves the tracking-enable queue, and its ae()
        // number goes into the id set while the entity itself goes into the entity set.
        if (!this.data.containsKey(worldName)) {
            return;
        }
        ((EntitiesWorldCache) this.data.get(worldName)).getTrackingEnableEntities().remove(Integer.valueOf(entity.ae()));
        ((EntitiesWorldCache) this.data.get(worldName)).getTrackingDisableIds().add(Integer.valueOf(entity.ae()));
        ((EntitiesWorldCache) this.data.get(worldName)).getTrackingDisableEntities().add(entity);
    }

    /**
     * Queues the entity to stop ticking; its AI is disabled when the queue is processed.
     */
    public void disableTickingEntity(int entityId, String worldName) {
        // Removing the id from the ticking-enable queue keeps a later enableTicking in the same
        // pass from re-enabling it.
        if (!this.data.containsKey(worldName)) {
            return;
        }
        ((EntitiesWorldCache) this.data.get(worldName)).getTickingEnableEntities().remove(Integer.valueOf(entityId));
        ((EntitiesWorldCache) this.data.get(worldName)).getTickingDisableIds().add(Integer.valueOf(entityId));
    }

    public void disableTicking(EntitiesWorldCache worldCache, WorldServer server) {
        int ticking = 0;
        // Ids that no longer resolve to a valid entity are skipped and not counted, so the logged
        // count can fall below the queue size: 8 queued ids with 2 gone log 6/N.
        for (int entityId : worldCache.getTickingDisableIds()) {
            final Entity nmsEntity = (Entity) server.O.d().a(entityId);
            if (nmsEntity == null || !nmsEntity.valid) {
                continue;
            }
            // restoreTicking reverses this by writing MinecraftServer.currentTick.
            nmsEntity.activatedTick = Integer.MIN_VALUE;
            if (nmsEntity instanceof EntityInsentient) {
                ((EntityInsentient)nmsEntity).aware = false;
            }
            ++ticking;
        }
        if (Config.isLogToConsole() && worldCache.getTickingDisableIds().size() > 0) {
            // The denominator is the size of the chunk provider's a.J map, the same map
            // restoreTracking checks for an entity's id.
            PluginUtils.sendConsole(ChatColor.GOLD + "Disabled Ticking " + ticking + "/" + server.k().a.J.size() + " entities in " + worldCache.getWorldName());
        }
        // The queue is cleared whether or not its ids resolved, so entities that were missing are
        // not retried.
        worldCache.getTickingDisableIds().clear();
    }
    
    public void enableTicking(EntitiesWorldCache worldCache, WorldServer server) {
        for (int entityId : worldCache.getTickingEnableEntities().keySet()) {
            // Each queued entity is restored directly; restoreTicking never reads the null world
            // or the -1 id.
            restoreTicking(null, null, -1, worldCache.getTickingEnableEntities().get(entityId));
        }
        if (Config.isLogToConsole() && worldCache.getTickingEnableEntities().size() > 0) {
            PluginUtils.sendConsole(ChatColor.YELLOW + "Enabled Ticking " + worldCache.getTickingEnableEntities().size() + "/" + server.k().a.J.size() + " entities in " + worldCache.getWorldName());
        }
        worldCache.getTickingEnableEntities().clear();
    }

    public void disableTracking(EntitiesWorldCache worldCache, ChunkProviderServer chunkServer) {
        NMSEntityTracker.trackEntities(chunkServer, worldCache.getTrackingDisableEntities());
        if (Config.isLogToConsole() && worldCache.getTrackingDisableIds().size() > 0) {
            // The total adds the queued count to the map size: 40 map entries and 10 queued ids
            // report 10/50.
            final int totalEntities = ((WorldServer)worldCache.getWorldServer()).k().a.J.size() + worldCache.getTrackingDisableIds().size();
            PluginUtils.sendConsole(ChatColor.BLUE + "Disabled Tracking " + worldCache.getTrackingDisableIds().size() + "/" + totalEntities + " entities in " + worldCache.getWorldName());
        }
        worldCache.getTrackingDisableIds().clear();
        // The id set and the entity set are cleared together so they stay in step for the next
        // pass.
        worldCache.getTrackingDisableEntities().clear();
    }

    public void enableTracking(EntitiesWorldCache worldCache, ChunkProviderServer server) {
        try {
            // A reflection failure stops the loop for the remaining entries. The queue is still
            // cleared below, so those entities are not retried.
            for (Map.Entry<Integer, Entity> e : worldCache.getTrackingEnableEntities().entrySet()) {
                restoreTracking(null, server, e.getKey().intValue(), e.getValue());
            }
        }
        catch (IllegalAccessException | InvocationTargetException e2) {
            e2.printStackTrace();
        }
        
        if (Config.isLogToConsole() && worldCache.getTrackingEnableEntities().size() > 0) {
            PluginUtils.sendConsole(ChatColor.DARK_GREEN + "Enabled Tracking " + worldCache.getTrackingEnableEntities().size() + "/" + ((WorldServer)worldCache.getWorldServer()).k().a.J.size() + " entities in " + worldCache.getWorldName());
        }
        worldCache.getTrackingEnableEntities().clear();
    }
    
    public void restoreTicking(@Nullable String worldName, @Nullable WorldServer worldServer, int entityId, Entity nmsEntity) {
        // A null or invalid entity is ignored. worldName, worldServer and entityId are never read
        // here.
        if (nmsEntity == null) {
            return;
        }
        if (!nmsEntity.valid) {
            return;
        }
        nmsEntity.activatedTick = MinecraftServer.currentTick;
        if (nmsEntity instanceof EntityInsentient) {
            ((EntityInsentient)nmsEntity).aware = true;
        }
    }

    public void restoreTracking(@Nullable String worldName, @Nullable ChunkProviderServer server, int entityId, Entity nmsEntity)
            throws IllegalAccessException, InvocationTargetException {
        // With no provider given, the world's cache supplies one; a world with no cache makes the
        // call a no-op.
        if (server == null) {
            final EntitiesWorldCache cache = (EntitiesWorldCache)this.data.get(worldName);
            if (cache == null) {
                return;
            }
            server = ((WorldServer)cache.getWorldServer()).k();
        }
        // nmsEntity must be non-null at this point. The reflected method only runs for valid
        // entities whose id is not yet a key of the a.J map.
        if (server.a.J.containsKey(entityId) || !nmsEntity.valid) {
            return;
        }
        
        updatePlayersMethod.invoke(server.a, nmsEntity);
    }
}
