// Stand-in for the Minecraft server's Packet interface of v1_14_R1.
package net.minecraft.server.v1_14_R1;

public interface Packet<T> {
}
