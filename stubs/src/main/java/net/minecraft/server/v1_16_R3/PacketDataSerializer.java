// Stand-in for the Minecraft server's packet buffer of v1_16_R3; ProtocolLib looks the class up at start.
package net.minecraft.server.v1_16_R3;

public class PacketDataSerializer {
}
