// Stand-in for the Minecraft server's World of v1_16_R3: the members the plugin calls.
package net.minecraft.server.v1_16_R3;

public abstract class World extends standin.NmsWorld {
    /** The Bukkit world (ProtocolLib looks the field up by its type). */
    public final org.bukkit.craftbukkit.v1_16_R3.CraftWorld world;

    protected World(standin.HostWorld host) {
        super(host);
        world = (org.bukkit.craftbukkit.v1_16_R3.CraftWorld) host;
    }

    /** The profiler; the stand-in records nothing. */
    public GameProfilerFiller getMethodProfiler() {
        return new GameProfilerFiller();
    }

    public Chunk getChunkIfLoadedImmediately(int x, int z) {
        return host.isChunkLoaded(x, z) ? new Chunk(host.getChunkAt(x, z)) : null;
    }

    public static class GameProfilerFiller {
        public void c(String section) {
        }
    }
}
