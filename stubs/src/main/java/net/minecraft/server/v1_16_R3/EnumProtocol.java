// Stand-in for the Minecraft server's protocol states of v1_16_R3; ProtocolLib looks the class up at start.
package net.minecraft.server.v1_16_R3;

public enum EnumProtocol {
    PLAY
}
