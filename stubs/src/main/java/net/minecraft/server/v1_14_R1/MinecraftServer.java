// Stand-in for the Minecraft server's MinecraftServer of v1_14_R1: the tick counter and recent TPS.
package net.minecraft.server.v1_14_R1;

public class MinecraftServer {
    public static int currentTick;
    private static MinecraftServer server;
    public final double[] recentTps;

    public MinecraftServer(double[] recentTps) {
        this.recentTps = recentTps;
        server = this;
    }

    public static MinecraftServer getServer() {
        return server;
    }
}
