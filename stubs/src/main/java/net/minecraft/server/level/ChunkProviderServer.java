// Stand-in for the Minecraft server's ChunkProviderServer of 1.17 and newer: its chunk map and the
// world.
package net.minecraft.server.level;

public class ChunkProviderServer {
    public final PlayerChunkMap a;
    private final WorldServer world;

    ChunkProviderServer(WorldServer world) {
        this.world = world;
        this.a = new PlayerChunkMap(world.host);
    }

    /** The world (what an entity's world or dimension is compared with). */
    public WorldServer c() {
        return world;
    }

    /** The world (1.17). */
    public WorldServer getWorld() {
        return world;
    }
}
