/*
 * Applies one reflected PlayerChunkMap method, which takes an Entity, to every entity of a set,
 * calling it on the chunk provider's a map. The method is looked up once when the class loads.
 * EntitiesOptimizerProcess.disableTracking calls trackEntities with a world's queued
 * tracking-disable entities.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_18_R2;

import dev.lone.serverbooster.main.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import net.minecraft.server.level.ChunkProviderServer;
import net.minecraft.server.level.PlayerChunkMap;
import net.minecraft.world.entity.Entity;

public final class NMSEntityTracker
{
    /**
     * Set once by the static block and shared by every call to trackEntities.
     */
    private static Method trackerMethod;

    static {
        try {
            trackerMethod = ReflectionUtils.getAccessibleMethod(PlayerChunkMap.class, "b", new Class[]{Entity.class});
        }
        catch (NoSuchMethodException | SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private NMSEntityTracker() {
    }

    public static void trackEntities(ChunkProviderServer chunkServer, Set entities) {
        try {
            // The try wraps the whole loop, so one failing invoke prints its trace and skips the
            // rest of the set.
            for (Object entity : entities) {
                NMSEntityTracker.trackerMethod.invoke(chunkServer.a, entity);
            }
        }
        catch (SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }
}
