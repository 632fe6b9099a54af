// Stand-in for the Minecraft server's MathHelper of v1_16_R3.
package net.minecraft.server.v1_16_R3;

public final class MathHelper {
    public static int floor(double v) {
        return (int) Math.floor(v);
    }

    public static int clamp(int v, int min, int max) {
        return v < min ? min : Math.min(v, max);
    }
}
