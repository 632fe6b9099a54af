// Stand-in for CraftBukkit's CraftWorld of v1_14_R1: a stand-in server world with its server-side handle.
package org.bukkit.craftbukkit.v1_14_R1;

public class CraftWorld extends standin.HostWorld {
    public net.minecraft.server.v1_14_R1.WorldServer getHandle() {
        return (net.minecraft.server.v1_14_R1.WorldServer) handle;
    }
}
