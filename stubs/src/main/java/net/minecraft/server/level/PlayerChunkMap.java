// Stand-in for the Minecraft server's PlayerChunkMap of 1.17 and newer: the tracker map (entity id
// to tracked entity) under each version's field name, and the track / untrack methods.
package net.minecraft.server.level;

import java.util.Map;

import net.minecraft.world.entity.Entity;

public class PlayerChunkMap {
    public final Map<Integer, Object> G, J, K, L;

    PlayerChunkMap(standin.HostWorld world) {
        G = J = K = L = world.tracker;
    }

    private void trackOrUntrack(String name, Entity entity) {
        // Stores the entity itself where the server stores an EntityTracker.
        if (standin.Obfuscation.meaning("PlayerChunkMap", name).equals("track")) K.put(entity.host.getEntityId(), entity);
        else K.remove(entity.host.getEntityId());
    }

    /** A tracked entity: c is the entity. */
    public static class EntityTracker {
        Object c;
    }

    protected void addEntity(Entity entity) {
        trackOrUntrack("addEntity", entity);
    }

    protected void removeEntity(Entity entity) {
        trackOrUntrack("removeEntity", entity);
    }

    protected void a(Entity entity) {
        trackOrUntrack("a", entity);
    }

    protected void b(Entity entity) {
        trackOrUntrack("b", entity);
    }
}
