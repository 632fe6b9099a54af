/*
 * Queues per-world entity changes in EntitiesWorldCache objects and applies them in batches. The
 * scheduler calls disableTracking and disableTicking, which move an entity id from the enable side
 * of its cache to the disable side. For each cached world, run then applies disabled ticking,
 * enabled ticking, disabled tracking and enabled tracking, in that order, and clears each queue
 * after use. NMSHandler and RestoreEntitiesTask also call trackEntity and setEntityActive
 * directly. The run is skipped while the scheduler's shared running flag is set.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_20_R1.tasks;

import dev.lone.serverbooster.entities_tracking.nms.EntitiesWorldCache;
import dev.lone.serverbooster.entities_tracking.nms.impl.v1_20_R1.NMSEntityTracker;
import dev.lone.serverbooster.main.BaseProcess;
import dev.lone.serverbooster.main.Config;
import dev.lone.serverbooster.main.PluginUtils;
import dev.lone.serverbooster.main.ReflectionUtils;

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

public class EntitiesOptimizerProcess extends BaseProcess {

    private EntitiesOptimizerProcess(Plugin plugin) {
        super(plugin);
    }

    private static EntitiesOptimizerProcess instance;
    /**
     * The instance is created lazily with PluginUtils.plugin, so that field must be set before the
     * first call.
     */
    public static EntitiesOptimizerProcess getInstance() {
        if (instance == null) {
            instance = new EntitiesOptimizerProcess(PluginUtils.plugin);
        }
        return instance;
    }

    @Override
    public void run() {
        // A run that sees a scheduler pass in progress leaves every queue for a later run.
        if (EntitiesOptimizerScheduler.isRunning())
            return;

        for (String worldName : data.keySet()) {
            EntitiesWorldCache entitiesWorldCache = data.get(worldName);

            WorldServer nmsWorld = (WorldServer) entitiesWorldCache.getWorldServer();

            // Worlds whose c() is true are skipped, and the test is repeated after k() before any
            // queue is touched.
            if (nmsWorld.c()) continue;

            try {
                ChunkProviderServer chunkProviderServer = nmsWorld.k();
                if (nmsWorld.c()) continue;


                // Disable runs before enable for both ticking and tracking, so an entity found in
                // both queues ends the run enabled.
                disableTickingEntities(entitiesWorldCache, nmsWorld);
                enableTickingEntities(entitiesWorldCache, nmsWorld);

                disableTrackingEntities(entitiesWorldCache, chunkProviderServer);
                enableTrackingEntities(entitiesWorldCache, chunkProviderServer);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void disableTracking(Entity entity, String worldName) {
        if (!data.containsKey(worldName))
            return;
        EntitiesWorldCache entitiesWorldCache = data.get(worldName);
        // Removing the id from the enable map first lets a later disable override an earlier
        // enable for the same entity. The id set only feeds the log counts; the entity set is what
        // NMSEntityTracker receives.
        entitiesWorldCache.getTrackingEnableEntities().remove(entity.af());
        entitiesWorldCache.getTrackingDisableIds().add(entity.af());
        entitiesWorldCache.getTrackingDisableEntities().add(entity);
    }

    public void disableTicking(int entityId, String worldName) {
        if (!data.containsKey(worldName))
            return;
        EntitiesWorldCache entitiesWorldCache = data.get(worldName);
        entitiesWorldCache.getTickingEnableEntities().remove(entityId);
        entitiesWorldCache.getTickingDisableIds().add(entityId);
    }

    public void disableTickingEntities(EntitiesWorldCache entitiesWorldCache, WorldServer nmsWorld) {
        int counter = 0;
        for (int entityId : entitiesWorldCache.getTickingDisableIds()) {
            // Each id is resolved through nmsWorld.E().a(id). Ids that no longer resolve, or whose
            // entity is invalid, are skipped but still cleared below.
            Entity nmsEntity = nmsWorld.E().a(entityId);
            if (nmsEntity == null) continue;
            if (!nmsEntity.valid) continue;

            // Integer.MIN_VALUE is the opposite of setEntityActive, which stores the current
            // server tick. Mob awareness is switched off together with it.
            nmsEntity.activatedTick = Integer.MIN_VALUE;

            if (nmsEntity instanceof EntityInsentient insentient)
                insentient.aware = false;
            
            counter++;
        }
        // counter counts only resolved, valid entities: with 5 queued ids of which 2 no longer
        // resolve, the log reads 3 over the size of k().a.K.
        if (Config.isLogToConsole() && entitiesWorldCache.getTickingDisableIds().size() > 0)
            PluginUtils.sendConsole(ChatColor.GOLD+"Disabled Ticking "+counter+"/"+nmsWorld.k().a.K.size()+" entities in "+entitiesWorldCache.getWorldName());
        entitiesWorldCache.getTickingDisableIds().clear();
    }

    public void enableTickingEntities(EntitiesWorldCache entitiesWorldCache, WorldServer nmsWorld) {
        for (int entityId : entitiesWorldCache.getTickingEnableEntities().keySet()) {
            // The null names and the -1 id have no effect, because setEntityActive uses only the
            // entity.
            setEntityActive(null, null, -1, entitiesWorldCache.getTickingEnableEntities().get(entityId));
        }
        if (Config.isLogToConsole() && entitiesWorldCache.getTickingEnableEntities().size() > 0)
            PluginUtils.sendConsole(ChatColor.YELLOW+"Enabled Ticking "+entitiesWorldCache.getTickingEnableEntities().size()+"/"+nmsWorld.k().a.K.size()+" entities in "+entitiesWorldCache.getWorldName());
        entitiesWorldCache.getTickingEnableEntities().clear();
    }

    public void disableTrackingEntities(EntitiesWorldCache entitiesWorldCache, ChunkProviderServer chunkProviderServer) {
        NMSEntityTracker.removeEntities(chunkProviderServer, entitiesWorldCache.getTrackingDisableEntities());
        // The denominator adds the queued count to the map size: 40 entries plus 10 queued logs
        // 10/50.
        if (Config.isLogToConsole() && entitiesWorldCache.getTrackingDisableIds().size() > 0)
            PluginUtils.sendConsole(ChatColor.BLUE+"Disabled Tracking "+entitiesWorldCache.getTrackingDisableIds().size()+"/"+
                    (((WorldServer) entitiesWorldCache.getWorldServer()).k().a.K.size()+entitiesWorldCache.getTrackingDisableIds().size())+" entities in "+entitiesWorldCache.getWorldName());
        entitiesWorldCache.getTrackingDisableIds().clear();
        entitiesWorldCache.getTrackingDisableEntities().clear();
    }

    public void enableTrackingEntities(EntitiesWorldCache entitiesWorldCache, ChunkProviderServer chunkProviderServer)
    {
        try {
            for (Map.Entry<Integer, Entity> entityIntegerEntry : entitiesWorldCache.getTrackingEnableEntities().entrySet()) {
                // Passing the provider means trackEntity skips the world-name lookup.
                trackEntity(null, chunkProviderServer, entityIntegerEntry.getKey(), entityIntegerEntry.getValue());
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        if (Config.isLogToConsole() && entitiesWorldCache.getTrackingEnableEntities().size() > 0)
            PluginUtils.sendConsole(ChatColor.DARK_GREEN+"Enabled Tracking "+entitiesWorldCache.getTrackingEnableEntities().size()+"/"+((WorldServer) entitiesWorldCache.getWorldServer()).k().a.K.size()+" entities in "+entitiesWorldCache.getWorldName());
        entitiesWorldCache.getTrackingEnableEntities().clear();
    }

    public void setEntityActive(@Nullable String worldName, @Nullable WorldServer nmsWorld, int entityId, Entity nmsEntity) {
        // Null or invalid entities are ignored; the name, world and id parameters do not affect
        // the result.
        if (nmsEntity == null) return;
        if (!nmsEntity.valid) return;

        nmsEntity.activatedTick = MinecraftServer.currentTick;

        if (nmsEntity instanceof EntityInsentient insentient)
            insentient.aware = true;
    }

    public void trackEntity(@Nullable String worldName, @Nullable ChunkProviderServer chunkProviderServer, int entityId, Entity nmsEntity) throws IllegalAccessException, InvocationTargetException {
        // Callers pass either a world name or a provider. With a null provider the world's cache
        // supplies it, and an unknown world name returns without doing anything.
        if (chunkProviderServer == null) {
            EntitiesWorldCache entitiesWorldCache = data.get(worldName);
            if (entitiesWorldCache == null) return;

            WorldServer nmsWorld = (WorldServer) entitiesWorldCache.getWorldServer();
            chunkProviderServer = nmsWorld.k();
        }

        // The reflective call runs only for a valid entity whose id is not already a key of
        // chunkProviderServer.a.K. Repeated calls therefore invoke it at most once while the id
        // stays in that map.
        if (!chunkProviderServer.a.K.containsKey(entityId) && nmsEntity.valid)
            addEntityMethod.invoke(chunkProviderServer.a/*getChunkMap*/, nmsEntity);
    }

    private static Method addEntityMethod;
    static {
        try {
            // The method is looked up once at class load and made accessible; a lookup failure is
            // only printed.
            addEntityMethod = ReflectionUtils.getAccessibleMethod(PlayerChunkMap.class, "a", Entity.class); //a as in a(Entity)
        } catch (SecurityException | IllegalArgumentException | NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

}
