// Stand-in for the Minecraft server's MinecraftServer of 1.17 and newer (one package for every version from 1.17): the tick counter and recent TPS.
package net.minecraft.server;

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
