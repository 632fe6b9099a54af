/*
 * Invokes the PlayerChunkMap method b, looked up once by reflection and made accessible, on the
 * provider's a field for each entity in the given set; reflection errors are printed rather than
 * thrown.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_20_R1;

import dev.lone.serverbooster.main.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import net.minecraft.server.level.ChunkProviderServer;
import net.minecraft.server.level.PlayerChunkMap;
import net.minecraft.world.entity.Entity;

public final class NMSEntityTracker {
    private NMSEntityTracker() {}

    public static void removeEntities(ChunkProviderServer ps, Set<Entity> entities) {
		try {
			// All entities share one try, so an exception from one entity skips every entity after
			// it in the set.
			for (Entity e : entities) {
				removeEntityMethod.invoke(ps.a /*chunkMap*/, e);
			}
		} catch (SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			e.printStackTrace();
		}
	}

    private static Method removeEntityMethod;
    static {
        try {
            removeEntityMethod = ReflectionUtils.getAccessibleMethod(PlayerChunkMap.class, "b", Entity.class);
        } catch (NoSuchMethodException | SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
