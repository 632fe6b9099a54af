// Stand-in for the Minecraft server's WorldServer of v1_15_R1: the members the plugin calls.
package net.minecraft.server.v1_15_R1;

public class WorldServer extends World {
    private final ChunkProviderServer chunkProvider = new ChunkProviderServer(this);
    /** True while the world iterates its entities; the stand-in changes entities between ticks only. */
    private boolean tickingEntities;

    public WorldServer(standin.HostWorld host) {
        super(host);
    }

    @Override
    protected Object trackerEntry(standin.NmsEntity entity) {
        return new PlayerChunkMap.EntityTracker(entity);
    }

    /** Whether the world is a debug world. */
    public boolean b() {
        // Always false, where a server debug world gives true.
        return false;
    }

    public ChunkProviderServer getChunkProvider() {
        return chunkProvider;
    }

    public org.bukkit.World getWorld() {
        return host;
    }
}
