// Stand-in for the Minecraft server's PlayerChunkMap of v1_15_R1: the tracker map (entity id to
// EntityTracker) and the add / remove methods.
package net.minecraft.server.v1_15_R1;

import java.util.Map;

public class PlayerChunkMap {
    public final Map<Integer, EntityTracker> trackedEntities;

    @SuppressWarnings({"unchecked", "rawtypes"})
    PlayerChunkMap(standin.HostWorld world) {
        trackedEntities = (Map) world.tracker;
    }

    /** A tracked entity. */
    public static class EntityTracker {
        private final Object tracker;

        EntityTracker(Object entity) {
            tracker = entity;
        }
    }

    protected void addEntity(Entity entity) {
        // A repeated id replaces the entry, where the server throws.
        trackedEntities.put(entity.getId(), new EntityTracker(entity));
    }

    protected void removeEntity(Entity entity) {
        trackedEntities.remove(entity.getId());
    }
}
