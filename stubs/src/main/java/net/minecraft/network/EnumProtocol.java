// Stand-in for the Minecraft server's protocol states; ProtocolLib looks the class up at start.
package net.minecraft.network;

public enum EnumProtocol {
    PLAY
}
