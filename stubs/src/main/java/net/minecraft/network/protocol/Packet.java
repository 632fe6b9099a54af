// Stand-in for the Minecraft server's Packet interface.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
