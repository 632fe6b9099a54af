// Stand-in for the Minecraft server's WorldServer of v1_16_R3: the members the plugin calls.
package net.minecraft.server.v1_16_R3;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

public class WorldServer extends World {
    private final ChunkProviderServer chunkProvider = new ChunkProviderServer(this);
    /** The world's entities by id. */
    public final Map<Integer, Entity> entitiesById = new AbstractMap<Integer, Entity>() {
        @Override
        public Entity get(Object id) {
            standin.HostEntity e = host.getEntity((Integer) id);
            return e == null ? null : (Entity) e.handle;
        }

        @Override
        public Set<Entry<Integer, Entity>> entrySet() {
            Map<Integer, Entity> out = new java.util.LinkedHashMap<>();
            for (org.bukkit.entity.Entity e : host.getEntities()) out.put(e.getEntityId(), (Entity) ((standin.HostEntity) e).handle);
            return out.entrySet();
        }
    };

    /** True while the world iterates its entities; the stand-in changes entities between ticks only. */
    public boolean tickingEntities;

    public WorldServer(standin.HostWorld host) {
        super(host);
    }

    /** Whether the world is a debug world. */
    public boolean m_() {
        // Always false here; the server answers from the world's debug flag.
        return false;
    }

    public ChunkProviderServer getChunkProvider() {
        return chunkProvider;
    }

    public org.bukkit.World getWorld() {
        return host;
    }
}
