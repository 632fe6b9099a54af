/*
 * Provides one reflective operation, removing a batch of entities from a world's tracker. The
 * `PlayerChunkMap` method is looked up once, when the class loads. `untrackAll` then calls that
 * method on the chunk provider's map field for each entity.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_19_R2;

import dev.lone.serverbooster.main.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import net.minecraft.server.level.ChunkProviderServer;
import net.minecraft.server.level.PlayerChunkMap;
import net.minecraft.world.entity.Entity;

public final class NMSEntityTracker
{
    // PlayerChunkMap#b(Entity), used to remove an entity from the tracker
    private static Method untrackMethod;

    static
    {
        try
        {
            // If the lookup fails, the stack trace is printed and `untrackMethod` stays null.
            untrackMethod = ReflectionUtils
                        .getAccessibleMethod(PlayerChunkMap.class, "b",
                                    new Class[] {Entity.class});
        }
        catch (NoSuchMethodException | SecurityException | IllegalArgumentException e)
        {
            e.printStackTrace();
        }
    }

    private NMSEntityTracker()
    {

    }

    public static void untrackAll(ChunkProviderServer server,
                                  Set<Entity> entities)
    {
        try
        {
            for (var entity : entities)
            {
                // Calls the looked-up method with `server.a` as the receiver. One exception ends
                // the loop, so entities after the failing one are not processed in that call.
                untrackMethod.invoke(server.a, entity);
            }
        }
        catch (SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
        {
            e.printStackTrace();
        }
    }
}
