/*
 * Undoes the optimizer near players: for each player in each configured, loaded world, it tells
 * TickManager to track and tick every entity within the tracking range. Living entities also get
 * their AI restored. It skips its whole pass while EntityOptimizeTask reports a scan in progress.
 */
package dev.lone.serverbooster.impl.ticking;

import dev.lone.serverbooster.main.Config;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.v1_14_R1.ChunkProviderServer;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_14_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_14_R1.entity.CraftEntity;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class NearbyEntityTask extends BukkitRunnable {

	@Override
	public void run() {

		// Avoids re-enabling entities while a scan is marking them in the same moment.
		if(EntityOptimizeTask.isRunning())
	        return;
	
	    for(String worldName : Config.getWorlds())
	    {
	        if(Bukkit.getWorld(worldName) == null)
	            continue;
	
	        trackNearbyEntities(worldName);
	    }
		
	}
	
	public void trackNearbyEntities(String worldName) {    	
		ChunkProviderServer provider = ((CraftWorld) Bukkit.getWorld(worldName)).getHandle().getChunkProvider();
        Set<net.minecraft.server.v1_14_R1.Entity> entitiesToProcess = new HashSet<>();        
        // Used for all three half-sizes of the box, so a range of 32 checks a 64-block cube
        // centred on the player.
        int trackingRange = Config.getTrackingRange();

		for (Player playerToCheck: Bukkit.getWorld(worldName).getPlayers())
		{
	        try {
	            for(Entity entity: playerToCheck.getNearbyEntities(trackingRange, trackingRange, trackingRange)) //Enable tracking
	            {
	
	                // An entity near several players is handed to TickManager once per player.
	                TickManager.getInstance().addTrackedEntity(worldName, null, entity.getEntityId(), ((CraftEntity) entity).getHandle());
	                TickManager.getInstance().addTickingEntity(worldName, null, entity.getEntityId(), ((CraftEntity) entity).getHandle());
	
	                if(entity instanceof LivingEntity)
	                {
	                    TickManager.getInstance().restoreAi((LivingEntity) entity);
	                }
	
	            }
	        } catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		
		}
	}

}
