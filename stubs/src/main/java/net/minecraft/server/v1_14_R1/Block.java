// Stand-in for the Minecraft server's Block of v1_14_R1; ProtocolLib looks the class up.
package net.minecraft.server.v1_14_R1;

public class Block {
}
