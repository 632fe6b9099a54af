// Stand-in for the Minecraft server's WorldServer of v1_14_R1: the members the plugin calls. Its
// entitiesById holds the entities it ticks.
package net.minecraft.server.v1_14_R1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WorldServer extends World {
    private final ChunkProviderServer chunkProvider = new ChunkProviderServer(this);
    public final Map<Integer, Entity> entitiesById = new ConcurrentHashMap<>();
    /** True while the world iterates its entities; the stand-in changes entities between ticks only. */
    private boolean tickingEntities;

    public WorldServer(standin.HostWorld host) {
        super(host);
    }

    @Override
    protected void added(standin.NmsEntity entity) {
        entitiesById.put(entity.host.getEntityId(), (Entity) entity);
        host.tracker.put(entity.host.getEntityId(), new PlayerChunkMap.EntityTracker(entity));
    }

    @Override
    protected void removed(standin.NmsEntity entity) {
        entitiesById.values().remove(entity);
    }

    /** Whether the world is a debug world. */
    public boolean b() {
        return false;
    }

    public ChunkProviderServer getChunkProvider() {
        return chunkProvider;
    }

    public org.bukkit.World getWorld() {
        return host;
    }
}
