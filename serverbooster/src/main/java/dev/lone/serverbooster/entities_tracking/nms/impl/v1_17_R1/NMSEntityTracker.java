/*
 * Removes entities through PlayerChunkMap.removeEntity on 1.17 R1, with the method found once by
 * reflection when the class loads. The call goes to chunkProviderServer.a for every entity in the
 * given set.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_17_R1;

import dev.lone.serverbooster.main.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import net.minecraft.server.level.ChunkProviderServer;
import net.minecraft.server.level.PlayerChunkMap;
import net.minecraft.world.entity.Entity;

public final class NMSEntityTracker
{
    private static Method untrackMethod;

    private NMSEntityTracker()
    {
    }

    static
    {
        try
        {
            // On failure the trace is printed and untrackMethod stays null.
            untrackMethod = ReflectionUtils.getAccessibleMethod(PlayerChunkMap.class, "removeEntity", Entity.class);
        }
        catch (NoSuchMethodException | SecurityException | IllegalArgumentException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Removes each given entity from the chunk map's tracker.
     */
    public static void untrackEntities(ChunkProviderServer chunkProviderServer, Set entitiesToUntrack)
    {
        try
        {
            // A failing invoke ends the loop early, leaving the remaining entities in place.
            for (Object entity : entitiesToUntrack)
                untrackMethod.invoke(chunkProviderServer.a, (Entity) entity);
        }
        catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
        {
            e.printStackTrace();
        }
    }
}
