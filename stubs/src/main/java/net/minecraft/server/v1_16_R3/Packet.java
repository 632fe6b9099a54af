// Stand-in for the Minecraft server's Packet interface of v1_16_R3.
package net.minecraft.server.v1_16_R3;

public interface Packet<T> {
}
