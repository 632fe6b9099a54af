/*
 * Implements INms for this server version by connecting plugin events and timers to the
 * EntityOptimizerTask singleton. The constructor registers chunk-unload handling; register
 * schedules two periodic scans and a player-proximity task. initialize and enableWorld add a
 * WorldCache per world to the singleton's map, which optimizeNow and disableWorld later read or
 * remove. handleUnload and fixAi put entities back into tracking and restore suspended AI, while
 * optimizeNow runs a scan and applies its marks at once.
 */
package dev.lone.serverbooster.impl115;

import dev.lone.serverbooster.main.ListenerRegistrar;
import dev.lone.serverbooster.main.OptimizerMode;
import dev.lone.serverbooster.main.Config;
import dev.lone.serverbooster.main.PluginUtils;
import dev.lone.serverbooster.cache.WorldCache;
import dev.lone.serverbooster.tasks.EntityOptimizerTask;
import dev.lone.serverbooster.tasks.EntityScanTask;
import dev.lone.serverbooster.tasks.PlayerProximityTask;
import dev.lone.serverbooster.entities_tracking.nms.INms;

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

public class TrackingModule implements INms, Listener {

    public TrackingModule(Plugin plugin) {
        // Registration happens on construction, so chunk-unload events arrive even before register
        // or initialize are called.
        ListenerRegistrar.registerListener(this, plugin);
    }

    @Override
    public void register(Plugin plugin) {
        // The initial delay equals the period, so each scan first runs after one full period
        // rather than at startup.
        new EntityScanTask(OptimizerMode.TPS).runTaskTimer(plugin, Config.getUntrackTpsTicks(), Config.getUntrackTpsTicks());
        new EntityScanTask(OptimizerMode.ALWAYS).runTaskTimer(plugin, Config.getUntrackAlwaysTicks(), Config.getUntrackAlwaysTicks());
        // Starts one tick after the first ALWAYS scan is due, then repeats at its own check
        // frequency.
        new PlayerProximityTask().runTaskTimer(plugin, Config.getUntrackAlwaysTicks() + 1, Config.getCheckFrequency());
    }
    
    @Override
    public void initialize() {

    	for(String worldName : Config.getWorlds())
        {
            // Worlds not loaded yet are skipped; enableWorld can add their cache later.
            if(Bukkit.getWorld(worldName) == null)
                continue;
            // put replaces any cache already stored under the same world name.
            EntityOptimizerTask.getInstance().getWorlds().put(worldName, new WorldCache(((CraftWorld) Bukkit.getWorld(worldName)).getHandle()));
        }
    	
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        unloadChunk(event.getChunk());
    }

    public void unloadChunk(Chunk chunk) {
        // Restores AI that the optimizer suspended for entities in the chunk being unloaded.
        EntityOptimizerTask.getInstance().restoreAiInChunk(chunk);
    }

    @Override
    public void trackAllWorlds() {
        // Passes every loaded world to handleUnload, which drops unlisted worlds itself.
        for(org.bukkit.World world : Bukkit.getWorlds())
        {
            handleUnload(world);
        }
    }

    @Override
    public void handleUnload(org.bukkit.World world) {
        if (!Config.isWorldListed(world.getName())) return;
        for(Entity entity : world.getEntities()) {
        	
        	try {
        	
	                // A reflection failure here is printed, and the AI restore below still runs
	                // for the same entity.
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

    @Override
    public void enableWorld(String worldName) {
        if (Bukkit.getWorld(worldName) != null)
            EntityOptimizerTask.getInstance().getWorlds().put(worldName, new WorldCache(((CraftWorld) Bukkit.getWorld(worldName)).getHandle()));
    }

    @Override
    public void disableWorld(String worldName) {
        // Removing a name that has no cache entry does nothing.
        EntityOptimizerTask.getInstance().getWorlds().remove(worldName);
    }

    @Override
    public void unfreezeAllWorlds() {
        for (org.bukkit.World world : Bukkit.getWorlds())
            fixAi(world);
    }

    @Override
    public void fixAi(org.bukkit.World world) {
        if (!Config.isWorldListed(world.getName())) return;
        for (LivingEntity entity : world.getLivingEntities()) {
            // AI this optimizer suspended, then AI frozen by an earlier version of the plugin.
            EntityOptimizerTask.getInstance().resumeSuspendedAi(entity);
            if (PluginUtils.isFrozen(entity)) {
                entity.setAI(true);
                PluginUtils.unfreeze(entity);
            }
        }
    }

    @Override
    public int optimizeNow() {
        int optimized = 0;
        for(org.bukkit.World bukkitWorld: Bukkit.getWorlds())
        {
        	
            // Covers every loaded world; a world with no cache entry from loadWorlds is skipped.
            WorldCache worldCache = (WorldCache) EntityOptimizerTask.getInstance().getWorlds().get(bukkitWorld.getName());
            // The cache is fetched from the singleton's shared map and cast to WorldCache.
            if (worldCache == null) continue;
            WorldServer mcWorld = worldCache.getWorld();
            ChunkProviderServer provider = mcWorld.getChunkProvider();

            // The scan runs first so the count reflects its marks. The count is taken before the
            // apply calls, so three worlds with 10 disabled ids each return 30.
            EntityScanTask.scanWorld(bukkitWorld.getName());
            optimized += worldCache.getTrackingDisabledIds().size();
            EntityOptimizerTask.getInstance().applyTrackingDisable(worldCache, provider);
            EntityOptimizerTask.getInstance().applyDisabledTicking(worldCache, mcWorld);
            EntityOptimizerTask.getInstance().applyAiDisable(worldCache);
            
        }
        return optimized;
    }

    @Override
    public double getTps() {
        // Reads the same TPS value that the TPS-mode scan compares against its threshold.
        return MinecraftServer.getServer().recentTps[0];
    }

    
}
