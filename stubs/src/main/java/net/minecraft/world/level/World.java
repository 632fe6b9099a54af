// Stand-in for the Minecraft server's World of 1.17 and newer: its Bukkit world, under the emulated
// version's CraftWorld type (ProtocolLib looks the field up by that type).
package net.minecraft.world.level;

/**
 * Holds one CraftWorld field per version, set only where the host is that version's CraftWorld;
 * the server's World has a single one.
 */
public abstract class World extends standin.NmsWorld {
    public org.bukkit.craftbukkit.v1_17_R1.CraftWorld world117R1;
    public org.bukkit.craftbukkit.v1_18_R2.CraftWorld world118R2;
    public org.bukkit.craftbukkit.v1_19_R2.CraftWorld world119R2;
    public org.bukkit.craftbukkit.v1_19_R3.CraftWorld world119R3;
    public org.bukkit.craftbukkit.v1_20_R1.CraftWorld world120R1;
    public org.bukkit.craftbukkit.v1_20_R2.CraftWorld world120R2;
    public org.bukkit.craftbukkit.v1_20_R3.CraftWorld world120R3;

    protected World(standin.HostWorld host) {
        super(host);
        if (host instanceof org.bukkit.craftbukkit.v1_17_R1.CraftWorld) world117R1 = (org.bukkit.craftbukkit.v1_17_R1.CraftWorld) host;
        if (host instanceof org.bukkit.craftbukkit.v1_18_R2.CraftWorld) world118R2 = (org.bukkit.craftbukkit.v1_18_R2.CraftWorld) host;
        if (host instanceof org.bukkit.craftbukkit.v1_19_R2.CraftWorld) world119R2 = (org.bukkit.craftbukkit.v1_19_R2.CraftWorld) host;
        if (host instanceof org.bukkit.craftbukkit.v1_19_R3.CraftWorld) world119R3 = (org.bukkit.craftbukkit.v1_19_R3.CraftWorld) host;
        if (host instanceof org.bukkit.craftbukkit.v1_20_R1.CraftWorld) world120R1 = (org.bukkit.craftbukkit.v1_20_R1.CraftWorld) host;
        if (host instanceof org.bukkit.craftbukkit.v1_20_R2.CraftWorld) world120R2 = (org.bukkit.craftbukkit.v1_20_R2.CraftWorld) host;
        if (host instanceof org.bukkit.craftbukkit.v1_20_R3.CraftWorld) world120R3 = (org.bukkit.craftbukkit.v1_20_R3.CraftWorld) host;
    }
}
