/*
 * Adds or removes sets of raw Minecraft 1.14 entities in a world's player chunk map by calling
 * addEntity and removeEntity through reflection. Both methods are resolved once, when the class
 * loads. Callers pass the chunk provider and the set of server entities.
 */
package dev.lone.serverbooster.impl;

import dev.lone.serverbooster.main.Config;
import dev.lone.serverbooster.main.PluginUtils;
import dev.lone.serverbooster.main.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;

import net.minecraft.server.v1_14_R1.ChunkProviderServer;
import net.minecraft.server.v1_14_R1.Entity;
import net.minecraft.server.v1_14_R1.PlayerChunkMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;

public final class TrackingHelper
{
    private static Method addEntityMethod, removeEntityMethod;

    /**
     * If a lookup fails, the trace is printed and that Method field stays null. A failed first
     * lookup also skips the second one.
     */
    static
    {
        try
        {
            addEntityMethod = ReflectionUtils.getAccessibleMethod(PlayerChunkMap.class, "addEntity", new Class[]{Entity.class});
            removeEntityMethod = ReflectionUtils.getAccessibleMethod(PlayerChunkMap.class, "removeEntity", new Class[]{Entity.class});
        }
        catch (NoSuchMethodException | SecurityException | IllegalArgumentException e)
        {
            e.printStackTrace();
        }
    }

    private TrackingHelper()
    {
    }

    public static void trackEntities(ChunkProviderServer provider, Set entities, String worldName)
    {
        try
        {
            for(Iterator i = entities.iterator(); i.hasNext();)
            {
                Entity entity = (Entity)i.next();

                // Entities whose id is already a key in trackedEntities are skipped, so an entity
                // that is already tracked is not added again.
                if(provider.playerChunkMap.trackedEntities.containsKey(entity.getId()))
                {
                    continue;
                }
                addEntityMethod.invoke(provider.playerChunkMap, new Object[] {entity});
            }

            if(Config.isLogToConsole() && entities.size() > 0)
            {
                // The logged count is the whole input set, skipped entities included, against all
                // entities in the world, for example 8 / 120.
                PluginUtils.plugin.getLogger().info(ChatColor.DARK_GREEN + "Enabled Tracking " + entities.size() + " / " + Bukkit.getWorld(worldName).getEntities().size() + " entities in " + worldName);
            }
        }
        catch (SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
        {
            e.printStackTrace();
        }
    }

    public static void untrackEntities(ChunkProviderServer provider, Set entities)
    {
        try
        {
            for(Iterator i = entities.iterator(); i.hasNext();)
            {
                Entity entity = (Entity)i.next();
                // There is no presence check in this loop; every entity in the set is passed to
                // removeEntity.
                removeEntityMethod.invoke(provider.playerChunkMap, new Object[] {entity});
            }
        }
        catch (SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
        {
            e.printStackTrace();
        }
    }
}
