// Stand-in for the Minecraft server's packet buffer; ProtocolLib looks the class up at start.
package net.minecraft.network;

public class PacketDataSerializer {
}
