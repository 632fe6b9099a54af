/*
 * Disable requests arrive through disableTracking and disableTicking, which fill a world's
 * EntitiesWorldCache queues. run then drains, for each cached world, the ticking queues and then
 * the tracking queues, applying disables before enables. Ticking is switched through each entity's
 * activatedTick and, for EntityInsentient, its aware flag. Tracking is switched by reflective
 * calls on the chunk provider's field a: out through NMSEntityTracker and back in through
 * trackEntityMethod. restoreTicking and restoreTracking also serve direct callers such as
 * RestoreEntitiesTask and NMSHandler.
 */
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
 * Singleton that holds the per-world data and applies queued disable and restore actions for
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
     * Built lazily on the first call, using whatever PluginUtils.plugin holds at that moment.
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
            // Looks up the one-argument method a(Entity) on PlayerChunkMap once; on failure the
            // trace is printed and the field stays null.
            trackEntityMethod = ReflectionUtils.getAccessibleMethod(PlayerChunkMap.class, "a", Entity.class);
        } catch (SecurityException | IllegalArgumentException | NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run()
    {
        // Skips a pass while a scan is filling the data so the queues are not read and cleared
        // mid-fill.
        if (EntitiesOptimizerScheduler.isRunning()) {
            return;
        }
        for (String worldName : this.data.keySet()) {
            EntitiesWorldCache cache = this.data.get(worldName);
            WorldServer worldServer = (WorldServer) cache.getWorldServer();
            // Worlds for which c() returns true are skipped, and the check is repeated after k()
            // is fetched.
            if (worldServer.c()) {
                continue;
            }
            try {
                ChunkProviderServer chunkProvider = worldServer.k();
                if (worldServer.c()) {
                    continue;
                }

                // Disables run before enables, so an entity sitting in both queues ends active:
                // the enable pass sets activatedTick back after the disable pass lowered it.
                disableTickingEntities(cache, worldServer);
                enableTickingEntities(cache, worldServer);

                disableTrackingEntities(cache, chunkProvider);
                enableTrackingEntities(cache, chunkProvider);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps the tracking queues exclusive at queue time, keyed by ah(): the entity leaves the
     * enable map and joins both disable sets. Worlds without a cache are ignored.
     */
    public void disableTracking(Entity entity, String worldName)
    {
        if (!this.data.containsKey(worldName)) {
            return;
        }
        EntitiesWorldCache cache = this.data.get(worldName);
        cache.getTrackingEnableEntities().remove(entity.ah());
        cache.getTrackingDisableIds().add(entity.ah());
        cache.getTrackingDisableEntities().add(entity);
    }

    /**
     * Same pattern for ticking, keyed by the id the caller passes in.
     */
    public void disableTicking(int entityId, String worldName)
    {
        if (!this.data.containsKey(worldName)) {
            return;
        }
        EntitiesWorldCache cache = this.data.get(worldName);
        cache.getTickingEnableEntities().remove(entityId);
        cache.getTickingDisableIds().add(entityId);
    }


    // DISABLE TICKING
    //----------------------------------------------------------------------------
    public void disableTickingEntities(EntitiesWorldCache cache, WorldServer worldServer)
    {
        int count = 0;
        for (int entityId : cache.getTickingDisableIds()) {
            // Ids are resolved again at apply time through E().a, so entities gone or invalid
            // since the scan are skipped and not counted.
            Entity entity = worldServer.E().a(entityId);
            if (entity == null || !entity.valid) {
                continue;
            }
            // Integer.MIN_VALUE puts activatedTick below any tick number; restoreTicking later
            // sets it back to MinecraftServer.currentTick.
            entity.activatedTick = Integer.MIN_VALUE;
            if (entity instanceof EntityInsentient) {
                ((EntityInsentient)entity).aware = false;
            }
            count++;
        }
        // The log fires when anything was queued, but its count holds only entities actually
        // changed; for example, 12 queued with 2 gone logs 10 over the size of K.
        if (Config.isLogToConsole() && cache.getTickingDisableIds().size() > 0) {
            PluginUtils.sendConsole(ChatColor.GOLD + "Disabled Ticking " + count + "/" + worldServer.k().a.K.size() + " entities in " + cache.getWorldName());
        }
        // Clearing makes each queued id apply once, so a later scan must queue it again.
        cache.getTickingDisableIds().clear();
    }
    //----------------------------------------------------------------------------

    // ENABLE TICKING
    //----------------------------------------------------------------------------
    public void enableTickingEntities(EntitiesWorldCache cache, WorldServer worldServer)
    {
        for (int entityId : cache.getTickingEnableEntities().keySet()) {
            // Hands each stored entity object straight to restoreTicking, with no world or id
            // lookup.
            restoreTicking(null, null, -1, cache.getTickingEnableEntities().get(entityId));
        }
        // The logged count is the queue size, so it includes entries that restoreTicking skipped
        // as null or invalid.
        if (Config.isLogToConsole() && cache.getTickingEnableEntities().size() > 0) {
            PluginUtils.sendConsole(ChatColor.YELLOW + "Enabled Ticking " + cache.getTickingEnableEntities().size() + "/" + worldServer.k().a.K.size() + " entities in " + cache.getWorldName());
        }
        cache.getTickingEnableEntities().clear();
    }
    //----------------------------------------------------------------------------


    // DISABLE TRACKING
    //----------------------------------------------------------------------------
    public void disableTrackingEntities(EntitiesWorldCache cache, ChunkProviderServer chunkProvider)
    {
        // Untracks the stored entity objects; the id set only feeds the log count.
        NMSEntityTracker.untrackEntities(chunkProvider, cache.getTrackingDisableEntities());
        if (Config.isLogToConsole() && cache.getTrackingDisableIds().size() > 0) {
            // The denominator adds the queued count to the size of K; for example, 10 queued with
            // K at 90 logs 10/100.
            int total = ((WorldServer) cache.getWorldServer()).k().a.K.size() + cache.getTrackingDisableIds().size();
            PluginUtils.sendConsole(ChatColor.BLUE + "Disabled Tracking " + cache.getTrackingDisableIds().size() + "/" + total + " entities in " + cache.getWorldName());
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
            // The try surrounds the whole loop, so a reflective failure stops the remaining
            // restores of this pass, and the clear below still empties the queue.
            for (Map.Entry<Integer, Entity> entry : cache.getTrackingEnableEntities().entrySet()) {
                restoreTracking(null, chunkProvider, entry.getKey(), entry.getValue());
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        if (Config.isLogToConsole() && cache.getTrackingEnableEntities().size() > 0) {
            PluginUtils.sendConsole(ChatColor.DARK_GREEN + "Enabled Tracking " + cache.getTrackingEnableEntities().size() + "/" + ((WorldServer)cache.getWorldServer()).k().a.K.size() + " entities in " + cache.getWorldName());
        }
        cache.getTrackingEnableEntities().clear();
    }

    /**
     * Null or invalid entities are left alone. Otherwise activatedTick becomes the current tick
     * and EntityInsentient entities become aware again, undoing what disableTickingEntities set.
     */
    public void restoreTicking(@Nullable String worldName, @Nullable WorldServer world, int entityId, Entity entity)
    {
        if (entity == null) {
            return;
        }
        if (!entity.valid) {
            return;
        }
        entity.activatedTick = MinecraftServer.currentTick;
        if (entity instanceof EntityInsentient) {
            ((EntityInsentient)entity).aware = true;
        }
    }

    public void restoreTracking(@Nullable String worldName, @Nullable ChunkProviderServer chunkProvider, int entityId, Entity entity) throws IllegalAccessException, InvocationTargetException
    {
        // Without a chunk provider, one is fetched through the cache of worldName; a world without
        // a cache is left unchanged.
        if (chunkProvider == null) {
            EntitiesWorldCache cache = this.data.get(worldName);
            if (cache == null) {
                return;
            }
            chunkProvider = ((WorldServer) cache.getWorldServer()).k();
        }
        try {
            // Entities whose id is already a key of K, or that are invalid, are skipped, so a is
            // invoked only when the key is absent.
            if (chunkProvider.a.K.containsKey(entityId) || !entity.valid) {
                return;
            }
            trackEntityMethod.invoke(chunkProvider.a, entity);
        } catch (Throwable ex) {
            // Whatever the check or the invoke throws, checked or not, reaches the caller as the
            // original exception.
            throw rethrow(ex);
        }
    }
    //----------------------------------------------------------------------------

    // Rethrows the given throwable unchanged, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The unchecked cast to T lets a checked exception leave a method that does not declare
        // it; the RuntimeException return type exists only so callers can write throw.
        throw (T) thrown;
    }
}
