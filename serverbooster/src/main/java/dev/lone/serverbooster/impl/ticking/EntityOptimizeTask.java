/*
 * Runs on a timer and, when its mode's config check passes, scans each configured world's tracked
 * entities to pick which ones to optimize. Each picked entity is marked in TickManager as
 * untracked, and is also marked for disabled ticking or AI if those options are on. The static
 * running flag is shared across instances and read by NearbyEntityTask, which skips its pass while
 * a scan is in progress. Each tracked entity is read from the chunk map's tracker entries through
 * a field found by reflection.
 */
package dev.lone.serverbooster.impl.ticking;

import dev.lone.serverbooster.main.PluginUtils;
import dev.lone.serverbooster.main.OptimizerMode;
import dev.lone.serverbooster.main.Config;
import dev.lone.serverbooster.main.ReflectionUtils;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.v1_14_R1.ChunkProviderServer;
import net.minecraft.server.v1_14_R1.Entity;
import net.minecraft.server.v1_14_R1.EntityTypes;
import net.minecraft.server.v1_14_R1.MinecraftServer;
import net.minecraft.server.v1_14_R1.PlayerChunkMap;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_14_R1.CraftWorld;
import org.bukkit.scheduler.BukkitRunnable;

public class EntityOptimizeTask extends BukkitRunnable {

    /**
     * Static, so every instance shares one flag and isRunning reports a scan from any of them.
     */
    private static boolean running = false;
    /**
     * Chooses which config check run applies; values other than TPS and ALWAYS pass with no check.
     */
    private OptimizerMode mode;
   
    // Entity held by each EntityTracker, read via reflection
    private static Field trackerField;

    static {
    	try {
    		// Lookup errors are printed rather than rethrown, so class loading still completes.
    		trackerField = ReflectionUtils.getAccessibleField(PlayerChunkMap.EntityTracker.class, "tracker");
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException e) {
			e.printStackTrace();
		}    
    }
    
    public EntityOptimizeTask(OptimizerMode mode) {
        this.mode = mode;
    }

    @Override
    public void run()
    {

        // Skips this tick if any instance is already in the middle of a scan.
        if(isRunning())
            return;

        if(mode == OptimizerMode.TPS)
        {
            // Proceeds only when TPS gating is off or recentTps[0] is at or below the threshold:
            // with threshold 18, a TPS of 19.5 returns early and a TPS of 17 scans.
            if(Config.isTpsEnabled() && MinecraftServer.getServer().recentTps[0] > Config.getTpsThreshold())
                return;
        } else if(mode == OptimizerMode.ALWAYS)
        {
            if(!Config.isAlwaysEnabled())
                return;
        }

        if(Config.isLogToConsole())
            PluginUtils.plugin.getLogger().info("TPS: " + MinecraftServer.getServer().recentTps[0]);

        // Cleared even when optimizeWorld throws, so later runs of both tasks are not blocked.
        running = true;
        try
        {
            for(String worldName : Config.getWorlds())
            {
                optimizeWorld(worldName);
            }
        }
        finally
        {
            running = false;
        }
    }

    /**
     * Static so it can be called outside the timer. It collects candidates into a set first and
     * applies the TickManager marks only after the tracker loop has finished.
     */
    public static void optimizeWorld(String worldName) {
    	
        // Unknown or unloaded world names return without doing anything.
        if(Bukkit.getWorld(worldName) == null)
            return;

        Set<Entity> entitiesToProcess = new HashSet<>();
        int tracked = 0;
        
        ChunkProviderServer chunkProviderServer = ((CraftWorld) Bukkit.getWorld(worldName)).getHandle().getChunkProvider();
        
        try {
        	
			for(PlayerChunkMap.EntityTracker entityTracker : chunkProviderServer.playerChunkMap.trackedEntities.values())
			{
				net.minecraft.server.v1_14_R1.Entity mcEntity = (Entity) trackerField.get(entityTracker);
				// Players and the ender dragon are always skipped, whatever the config says.
				if(mcEntity.getEntityType() == EntityTypes.PLAYER || mcEntity.getEntityType() == EntityTypes.ENDER_DRAGON)
		            continue;
		
		        // Each enabled ignore option can veto an entity; for example, a named zombie stays
		        // tracked while ignoreCustomNamed is on.
		        boolean proceed = true;
		        if(Config.isIgnoreDrops() && mcEntity.getEntityType() == EntityTypes.ITEM)
		            proceed = false;
		        if(Config.isIgnoreItemFrames() && mcEntity.getEntityType() == EntityTypes.ITEM_FRAME)
		            proceed = false;
		        if(Config.isIgnoreCustomNamed() && mcEntity.getCustomName() != null)
		            proceed = false;
		        if(Config.isIgnoreInvulnerable() && mcEntity.isInvulnerable())
		            proceed = false;
		        if(proceed)
		        {
		            if (Config.isLogDetailed()) {
		                PluginUtils.plugin.getLogger().info("Scheduled optimization: " + mcEntity.getBukkitEntity().getType().name());
		            }
		            entitiesToProcess.add(mcEntity);
		            tracked++;
		        }
			}
		} catch (IllegalArgumentException | IllegalAccessException e) {
			// A reflection failure ends the scan loop early, but entities collected before it are
			// still marked below.
			e.printStackTrace();
		}

        for(Entity entity: entitiesToProcess)
        {
            // Tracking is always marked disabled; ticking and AI only when their options are on.
            // The AI mark takes the entity itself, while the others take its id.
            TickManager.getInstance().markTrackingDisabled(entity.getId(), worldName);
            if(Config.isDisableTickUntracked()) {
                TickManager.getInstance().markTickingDisabled(entity.getId(), worldName);
            }
            if(Config.isDisableAi()) {
                TickManager.getInstance().markAiDisabled(entity, worldName);
            }
        }
    }

    public static boolean isRunning() {
    	
        return running;
    }
}
