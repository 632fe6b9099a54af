// Stand-in for the Minecraft server's ChunkProviderServer of v1_15_R1: its chunk map.
package net.minecraft.server.v1_15_R1;

public class ChunkProviderServer {
    public final PlayerChunkMap playerChunkMap;

    ChunkProviderServer(WorldServer world) {
        playerChunkMap = new PlayerChunkMap(world.host);
    }
}
