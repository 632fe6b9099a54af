// Stand-in for the Minecraft server's packet buffer of v1_15_R1; ProtocolLib looks the class up at start.
package net.minecraft.server.v1_15_R1;

public class PacketDataSerializer {
}
