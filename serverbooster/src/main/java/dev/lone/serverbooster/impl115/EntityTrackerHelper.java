/*
 * Adds entities to, or removes them from, a world's chunk-map entity tracker. It does this by
 * invoking the tracker's addEntity and removeEntity methods through reflection. Both methods are
 * looked up once when the class loads, and the two static helpers share them.
 */
package dev.lone.serverbooster.impl115;

import dev.lone.serverbooster.main.PluginUtils;
import dev.lone.serverbooster.main.Config;
import dev.lone.serverbooster.main.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import net.minecraft.server.v1_15_R1.ChunkProviderServer;
import net.minecraft.server.v1_15_R1.Entity;
import net.minecraft.server.v1_15_R1.PlayerChunkMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;

/**
 * Has a private constructor and only static members, so it is used only through its static
 * methods.
 */
public final class EntityTrackerHelper {

    private static Method addEntityMethod;    
    private static Method removeEntityMethod;

    static {
        try {
        	// Lookup errors are printed rather than rethrown, so the class still loads.
        	addEntityMethod = ReflectionUtils.getAccessibleMethod(PlayerChunkMap.class, "addEntity", Entity.class);
            removeEntityMethod = ReflectionUtils.getAccessibleMethod(PlayerChunkMap.class, "removeEntity", Entity.class);
            
        } catch (NoSuchMethodException | SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private EntityTrackerHelper() {
    }

    //Adds the entities that are not yet tracked to the chunk map's tracker
    public static void enableTracking(ChunkProviderServer chunkProvider, Set<Entity> entities, String worldName)
    {
        try {

            for(Entity entity : entities)
            {
                // Entities whose id already has a tracker entry are skipped, so addEntity is never
                // invoked twice for the same id.
                if(chunkProvider.playerChunkMap.trackedEntities.containsKey(entity.getId())) //Already tracked
                    continue;

                addEntityMethod.invoke(chunkProvider.playerChunkMap, entity);
            }

            // The logged count is the size of the whole input set, including skipped entities: 5
            // entities with 2 already tracked logs "5 / N", where N is every entity in the Bukkit
            // world.
            if(Config.isLogToConsole() && entities.size() > 0)
                PluginUtils.plugin.getLogger().info(ChatColor.DARK_GREEN + "Enabled Tracking " + entities.size() + " / " + Bukkit.getWorld(worldName).getEntities().size() + " entities in " + worldName);

        } catch (SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            // A failed invoke stops the loop, so entities after it are not added.
            e.printStackTrace();
        }
    }

    public static void disableTracking(ChunkProviderServer chunkProvider, Set<Entity> entities)
    {
        try {

            // Each entity is passed to removeEntity without first checking whether it is tracked.
            for(Entity entity : entities)
                removeEntityMethod.invoke(chunkProvider.playerChunkMap, entity);

        } catch (SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }
}
