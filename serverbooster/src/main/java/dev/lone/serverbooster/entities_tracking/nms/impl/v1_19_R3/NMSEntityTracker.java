/*
 * Removes entities from a chunk map by reflection: the static initializer looks up the
 * PlayerChunkMap method b(Entity) once, and untrackEntities calls it on the chunk provider's field
 * a for each entity in the given set.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_19_R3;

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
            untrackMethod = ReflectionUtils.getAccessibleMethod(PlayerChunkMap.class, "b", Entity.class);
        }
        catch (NoSuchMethodException | SecurityException | IllegalArgumentException e)
        {
            e.printStackTrace();
        }
    }

    public static void untrackEntities(ChunkProviderServer playerCache, Set removedEntities)
    {
        try
        {
            // The try wraps the whole loop, so a reflection failure on one entity stops the rest
            // of the set from being processed.
            for (Object removedEntity : removedEntities)
            {
                Entity nmsRemovedEntity = (Entity) removedEntity;
                untrackMethod.invoke(playerCache.a, nmsRemovedEntity);
            }
        }
        catch (SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
        {
            e.printStackTrace();
        }
    }
}
