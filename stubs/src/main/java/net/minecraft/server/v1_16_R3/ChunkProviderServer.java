// Stand-in for the Minecraft server's ChunkProviderServer of v1_16_R3: its chunk map and world.
package net.minecraft.server.v1_16_R3;

public class ChunkProviderServer {
    public final PlayerChunkMap playerChunkMap;
    private final WorldServer world;

    ChunkProviderServer(WorldServer world) {
        this.world = world;
        playerChunkMap = new PlayerChunkMap(world.host);
    }

    public WorldServer getWorld() {
        return world;
    }
}
