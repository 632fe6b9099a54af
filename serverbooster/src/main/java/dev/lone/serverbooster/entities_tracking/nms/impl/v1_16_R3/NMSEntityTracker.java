/*
 * Removes entities from a 1.16 R3 world's PlayerChunkMap by calling its removeEntity method. That
 * method is found once by reflection when the class loads. Callers pass the world's
 * ChunkProviderServer and the set of entities to drop.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_16_R3;

import dev.lone.serverbooster.main.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import net.minecraft.server.v1_16_R3.ChunkProviderServer;
import net.minecraft.server.v1_16_R3.PlayerChunkMap;
import net.minecraft.server.v1_16_R3.Entity;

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
            // If the lookup fails, only the stack trace is printed and untrackMethod stays null.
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
    public static void retrackEntities(ChunkProviderServer chunkProviderServer, Set entitiesToUntrack)
    {
        try
        {
            // Each element is cast to the NMS Entity. An invocation error stops the loop at that
            // entity, so later ones stay tracked.
            for (Object entity : entitiesToUntrack)
                untrackMethod.invoke(chunkProviderServer.playerChunkMap, (Entity) entity);
        }
        catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
        {
            e.printStackTrace();
        }
    }
}
