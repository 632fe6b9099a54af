package dev.lone.serverbooster.impl115;

import dev.lone.serverbooster.Utils.ListenerRegistry;
import dev.lone.serverbooster.core.TrackingMode;
import dev.lone.serverbooster.config.EntityOptimizeConfig;
import dev.lone.serverbooster.cache.WorldCache;
import dev.lone.serverbooster.tasks.EntityOptimizerTask;
import dev.lone.serverbooster.tasks.EntityScanTask;
import dev.lone.serverbooster.tasks.PlayerProximityTask;
import dev.lone.serverbooster.support.TickSupport;

import java.lang.reflect.InvocationTargetException;

import net.minecraft.server.v1_15_R1.ChunkProviderServer;
import net.minecraft.server.v1_15_R1.MinecraftServer;
import net.minecraft.server.v1_15_R1.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.craftbukkit.v1_15_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftEntity;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.plugin.Plugin;

/**
 * Wires the 1.15 tracking tasks, world caches and chunk-unload handling into the server.
 */
public class TrackingModule implements TickSupport, Listener {

    public TrackingModule(Plugin plugin) {
        ListenerRegistry.registerEvents(this, plugin);
    }

    @Override
    public void startTasks(Plugin plugin) {
        // Both scan tasks wait one full period before their first run; period and delay use the
        // same config value.
        new EntityScanTask(TrackingMode.TPS).runTaskTimer(plugin, EntityOptimizeConfig.getTpsUntrackTicks(), EntityOptimizeConfig.getTpsUntrackTicks());
        new EntityScanTask(TrackingMode.ALWAYS).runTaskTimer(plugin, EntityOptimizeConfig.getAlwaysUntrackTicks(), EntityOptimizeConfig.getAlwaysUntrackTicks());
        // Starting one tick after the ALWAYS scan's first run gives the proximity pass a scan to
        // restore from.
        new PlayerProximityTask().runTaskTimer(plugin, EntityOptimizeConfig.getAlwaysUntrackTicks() + 1, EntityOptimizeConfig.getCheckFrequency());
    }
    
    @Override
    public void loadWorlds() {

    	for(String worldName : EntityOptimizeConfig.getWorlds())
        {
            if(Bukkit.getWorld(worldName) == null)
                continue;
            // Worlds that are not loaded at this point get no cache entry.
            EntityOptimizerTask.getInstance().getWorlds().put(worldName, new WorldCache(((CraftWorld) Bukkit.getWorld(worldName)).getHandle()));
        }
    	
    }

    @Override
    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        unloadChunk(event.getChunk());
    }

    @Override
    public void unloadChunk(Chunk chunk) {
        // AI is restored before entities in the chunk are unloaded, so none are saved with AI
        // still disabled.
        EntityOptimizerTask.getInstance().restoreAiInChunk(chunk);
    }

    @Override
    public void restoreEntities() {
        // Covers every loaded world, not only the configured ones.
        for(org.bukkit.World world : Bukkit.getWorlds())
        {
            for(Entity entity : world.getEntities()) {
            	
            	try {
            	
	                EntityOptimizerTask.getInstance().addEntityToTracker(world.getName(), null, entity.getEntityId(), ((CraftEntity) entity).getHandle());
	                EntityOptimizerTask.getInstance().putEntityToWorld(world.getName(), null, entity.getEntityId(), ((CraftEntity) entity).getHandle());
            	
            	} catch (InvocationTargetException | IllegalAccessException e) {
					e.printStackTrace();
				}

                if (entity instanceof LivingEntity) {
                    EntityOptimizerTask.getInstance().resumeSuspendedAi((LivingEntity) entity);
                }
            }
        }
    }

    @Override
    public void suspendEntities() {
        for(org.bukkit.World bukkitWorld: Bukkit.getWorlds())
        {
        	
            // Covers every loaded world; a world with no cache entry from loadWorlds yields null
            // and throws on the next line.
            WorldCache worldCache = EntityOptimizerTask.getInstance().getWorlds().get(bukkitWorld.getName());
            WorldServer mcWorld = worldCache.getWorld();
            ChunkProviderServer provider = mcWorld.getChunkProvider();

            // The scan runs first so the apply steps act on the entities it just marked.
            EntityScanTask.scanWorld(bukkitWorld.getName());
            EntityOptimizerTask.getInstance().applyTrackingDisable(worldCache, provider);
            EntityOptimizerTask.getInstance().applyDisabledTicking(worldCache, mcWorld);
            EntityOptimizerTask.getInstance().applyAiDisable(worldCache);
            
        }
    }

    @Override
    public double getTps() {
        // The first entry of recentTps is the one-minute average.
        return MinecraftServer.getServer().recentTps[0];
    }

    
}
