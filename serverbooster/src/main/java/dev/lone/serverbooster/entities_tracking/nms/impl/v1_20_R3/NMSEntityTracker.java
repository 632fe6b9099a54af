/*
 * Applies a PlayerChunkMap method to every entity in a given set; the method is looked up once by
 * reflection under the name "b" with an Entity parameter, and each call is made on the chunk
 * provider's a field. The rest of the code uses it to untrack the entities the optimizer has
 * queued.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_20_R3;

import dev.lone.serverbooster.main.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import net.minecraft.server.level.ChunkProviderServer;
import net.minecraft.server.level.PlayerChunkMap;
import net.minecraft.world.entity.Entity;

public final class NMSEntityTracker
{
    private static Method untrackMethod = null;

    static
    {
        try
        {
            // If the lookup fails, only the stack trace is printed and untrackMethod stays null.
            untrackMethod = ReflectionUtils.getAccessibleMethod(PlayerChunkMap.class, "b", Entity.class);
        } catch (NoSuchMethodException | SecurityException | IllegalArgumentException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Removes each given entity from the chunk map's tracker.
     */
    public static void untrackEntities(ChunkProviderServer chunkProviderServer, Set entitiesToUntrack)
    {
        // Untracking entities that don't need to be tracked.
        try
        {
            // The raw Set is cast without a check. One reflective failure jumps to the catch and
            // leaves the rest of the set unprocessed.
            for (Entity otherEntity : (Set<Entity>) entitiesToUntrack)
            {
                untrackMethod.invoke(chunkProviderServer.a, otherEntity);
            }
        } catch (SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
        {
            e.printStackTrace();
        }
    }
}
