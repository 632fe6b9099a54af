// Stand-in for the Minecraft server's PlayerChunkMap of v1_16_R3: the tracker map (entity id to
// tracked entity) and the add / remove methods.
package net.minecraft.server.v1_16_R3;

import java.util.Map;

public class PlayerChunkMap {
    public final Map<Integer, Object> trackedEntities;

    PlayerChunkMap(standin.HostWorld world) {
        trackedEntities = world.tracker;
    }

    /** A tracked entity. */
    public static class EntityTracker {
        Object tracker;
    }

    protected void addEntity(Entity entity) {
        // Stores the entity itself, where the server stores a new EntityTracker.
        trackedEntities.put(entity.getId(), entity);
    }

    protected void removeEntity(Entity entity) {
        trackedEntities.remove(entity.getId());
    }
}
