// Stand-in for the Minecraft server's ChunkProviderServer of 1.17 and newer: its chunk map and the
// world's dimension key.
package net.minecraft.server.level;

public class ChunkProviderServer {
    public final PlayerChunkMap a;
    private final WorldServer world;

    ChunkProviderServer(WorldServer world) {
        this.world = world;
        this.a = new PlayerChunkMap(world.host);
    }

    /** The dimension key of the world. */
    public Object c() {
        return world.dimensionKey;
    }
}
