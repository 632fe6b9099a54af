// Stand-in for the Minecraft server's World of v1_15_R1: its Bukkit world (ProtocolLib looks the field
// up by its type).
package net.minecraft.server.v1_15_R1;

public abstract class World extends standin.TickMapWorld {
    public final org.bukkit.craftbukkit.v1_15_R1.CraftWorld world;

    protected World(standin.HostWorld host) {
        super(host);
        world = (org.bukkit.craftbukkit.v1_15_R1.CraftWorld) host;
    }
}
