// Stand-in for the Minecraft server's chunk packet (MAP_CHUNK): the chunk's coordinates, for every
// emulated version.
package net.minecraft.network.protocol.game;

public class ClientboundLevelChunkWithLightPacket implements net.minecraft.network.protocol.Packet<Object> {
    /**
     * Holds only the coordinates; the server's packet also carries chunk and light data.
     */
    private final int x;
    private final int z;

    public ClientboundLevelChunkWithLightPacket(int x, int z) {
        this.x = x;
        this.z = z;
    }
}
