package dev.lone.serverbooster.entities_tracking.nms.impl.v1_20_R2.tasks;

import dev.lone.serverbooster.entities_tracking.nms.EntitiesWorldCache;
import dev.lone.serverbooster.entities_tracking.nms.impl.v1_20_R2.NMSEntityTracker;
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

/**
 * Singleton that holds the per-world caches and applies queued disable and restore actions for
 * tracking and ticking.
 */
public class EntitiesOptimizerProcess extends BaseProcess
{
    private EntitiesOptimizerProcess(Plugin plugin)
    {
        super(plugin);
    }

    private static Method trackEntityMethod;

    private static EntitiesOptimizerProcess instance;

    /**
     * Lazy creation with no locking; the first call must happen once the plugin reference is set.
     */
    public static EntitiesOptimizerProcess getInstance()
    {
        if (instance == null) {
            instance = new EntitiesOptimizerProcess(PluginUtils.plugin);
        }
        return instance;
    }

    static {
        try {
            trackEntityMethod = ReflectionUtils.getMethod(PlayerChunkMap.class, "a", Entity.class);
        } catch (SecurityException | IllegalArgumentException | NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run()
    {
        // Skips a pass while a scan is filling the caches so the queues are not read and cleared
        // mid-fill.
        if (EntitiesOptimizerScheduler.isRunning()) {
            return;
        }
        for (String worldName : this.caches.keySet()) {
            EntitiesWorldCache cache = this.caches.get(worldName);
            WorldServer worldServer = (WorldServer) cache.getWorldServer();
            // The same check is repeated after fetching the chunk provider; a true result skips
            // the world for this pass.
            if (worldServer.c()) {
                continue;
            }
            try {
                ChunkProviderServer chunkProvider = worldServer.k();
                if (worldServer.c()) {
                    continue;
                }

                // Each disable step runs before its enable step, so an entity that was queued for
                // both in one pass ends up restored.
                disableTickingEntities(cache, worldServer);
                enableTickingEntities(cache, worldServer);

                disableTrackingEntities(cache, chunkProvider);
                enableTrackingEntities(cache, chunkProvider);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    public void disableTracking(Entity entity, String worldName)
    {
        if (!this.caches.containsKey(worldName)) {
            return;
        }
        EntitiesWorldCache cache = this.caches.get(worldName);
        // Dropping a pending restore keeps a later enable step in the same pass from undoing this
        // disable.
        cache.getTrackingRestoreMap().remove(entity.ah());
        cache.getTrackingDisableIds().add(entity.ah());
        cache.getTrackingDisableEntities().add(entity);
    }

    public void disableTicking(int entityId, String worldName)
    {
        if (!this.caches.containsKey(worldName)) {
            return;
        }
        EntitiesWorldCache cache = this.caches.get(worldName);
        cache.getTickingRestoreMap().remove(entityId);
        cache.getTickingDisableIds().add(entityId);
    }


    // DISABLE TICKING
    //----------------------------------------------------------------------------
    public void disableTickingEntities(EntitiesWorldCache cache, WorldServer worldServer)
    {
        int count = 0;
        for (int entityId : cache.getTickingDisableIds()) {
            Entity entity = worldServer.E().a(entityId);
            if (entity == null || !entity.valid) {
                continue;
            }
            // Setting the activation tick to the minimum value marks the entity as long inactive.
            entity.activatedTick = Integer.MIN_VALUE;
            if (entity instanceof EntityInsentient) {
                ((EntityInsentient)entity).aware = false;
            }
            count++;
        }
        if (Config.isDebug() && cache.getTickingDisableIds().size() > 0) {
            PluginUtils.log(ChatColor.GOLD + "Disabled Ticking " + count + "/" + worldServer.k().a.K.size() + " entities in " + cache.getWorldName());
        }
        // The queue is cleared each pass, including ids skipped as missing or invalid.
        cache.getTickingDisableIds().clear();
    }
    //----------------------------------------------------------------------------

    // ENABLE TICKING
    //----------------------------------------------------------------------------
    public void enableTickingEntities(EntitiesWorldCache cache, WorldServer worldServer)
    {
        for (int entityId : cache.getTickingRestoreMap().keySet()) {
            restoreTicking(null, null, -1, cache.getTickingRestoreMap().get(entityId));
        }
        if (Config.isDebug() && cache.getTickingRestoreMap().size() > 0) {
            PluginUtils.log(ChatColor.YELLOW + "Enabled Ticking " + cache.getTickingRestoreMap().size() + "/" + worldServer.k().a.K.size() + " entities in " + cache.getWorldName());
        }
        cache.getTickingRestoreMap().clear();
    }
    //----------------------------------------------------------------------------


    // DISABLE TRACKING
    //----------------------------------------------------------------------------
    public void disableTrackingEntities(EntitiesWorldCache cache, ChunkProviderServer chunkProvider)
    {
        NMSEntityTracker.untrackEntities(chunkProvider, cache.getTrackingDisableEntities());
        if (Config.isDebug() && cache.getTrackingDisableIds().size() > 0) {
            // Adds the just-untracked count back to the current tracked count to show the total
            // before untracking.
            int total = ((WorldServer) cache.getWorldServer()).k().a.K.size() + cache.getTrackingDisableIds().size();
            PluginUtils.log(ChatColor.BLUE + "Disabled Tracking " + cache.getTrackingDisableIds().size() + "/" + total + " entities in " + cache.getWorldName());
        }
        cache.getTrackingDisableIds().clear();
        cache.getTrackingDisableEntities().clear();
    }
    //----------------------------------------------------------------------------


    // ENABLE TRACKING
    //----------------------------------------------------------------------------
    public void enableTrackingEntities(EntitiesWorldCache cache, ChunkProviderServer chunkProvider)
    {
        try {
            for (Map.Entry<Integer, Entity> entry : cache.getTrackingRestoreMap().entrySet()) {
                restoreTracking(null, chunkProvider, entry.getKey(), entry.getValue());
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        if (Config.isDebug() && cache.getTrackingRestoreMap().size() > 0) {
            PluginUtils.log(ChatColor.DARK_GREEN + "Enabled Tracking " + cache.getTrackingRestoreMap().size() + "/" + ((WorldServer)cache.getWorldServer()).k().a.K.size() + " entities in " + cache.getWorldName());
        }
        cache.getTrackingRestoreMap().clear();
    }

    /**
     * worldName, world and entityId are unused here; they only keep the signature alike with
     * restoreTracking.
     */
    public void restoreTicking(@Nullable String worldName, @Nullable WorldServer world, int entityId, Entity entity)
    {
        if (entity == null) {
            return;
        }
        if (!entity.valid) {
            return;
        }
        // Stamping the current tick marks the entity as active now.
        entity.activatedTick = MinecraftServer.currentTick;
        if (entity instanceof EntityInsentient) {
            ((EntityInsentient)entity).aware = true;
        }
    }

    public void restoreTracking(@Nullable String worldName, @Nullable ChunkProviderServer chunkProvider, int entityId, Entity entity) throws IllegalAccessException, InvocationTargetException
    {
        // With no provider given, the world name must map to a cache or the call does nothing.
        if (chunkProvider == null) {
            EntitiesWorldCache cache = this.caches.get(worldName);
            if (cache == null) {
                return;
            }
            chunkProvider = ((WorldServer) cache.getWorldServer()).k();
        }
        try {
            // An entity that is already tracked is skipped, so repeated restores do not register
            // it twice.
            if (chunkProvider.a.K.containsKey(entityId)) {
                return;
            }
            trackEntityMethod.invoke(chunkProvider.a, entity);
        } catch (Throwable ex) {
            // Rethrows checked exceptions unwrapped, so callers see the reflection exception
            // itself.
            throw rethrow(ex);
        }
    }
    //----------------------------------------------------------------------------

    // Rethrows the given throwable unchanged, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
