// Stand-in for CraftBukkit's CraftWorld of v1_16_R3: a stand-in server world with its server-side handle.
package org.bukkit.craftbukkit.v1_16_R3;

public class CraftWorld extends standin.HostWorld {
    public net.minecraft.server.v1_16_R3.WorldServer getHandle() {
        return (net.minecraft.server.v1_16_R3.WorldServer) handle;
    }
}
