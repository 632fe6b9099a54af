/*
 * Stops the server tracking a set of entities by calling, through reflection, the one-argument
 * method b(Entity) of PlayerChunkMap on the chunk provider's field a for each entity.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_20_R2;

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

    static {
        try {
            // Looked up once at class load; when the lookup throws, the trace is printed and
            // untrackMethod stays null.
            untrackMethod = ReflectionUtils.getAccessibleMethod(PlayerChunkMap.class, "b", Entity.class);
        } catch (NoSuchMethodException | SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public static void untrackEntities(ChunkProviderServer chunkProvider, Set entities)
    {
        try {
            // Elements must be NMS Entity objects, and the try wraps the whole loop, so a
            // reflective failure stops the pass and leaves later entities untouched.
            for (Object o : entities) {
                Entity e = (Entity) o;
                {
                    untrackMethod.invoke(chunkProvider.a, e);
                }
            }
        } catch (SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }
}
