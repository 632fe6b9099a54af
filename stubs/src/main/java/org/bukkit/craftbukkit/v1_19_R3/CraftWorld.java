// Stand-in for CraftBukkit's CraftWorld of v1_19_R3: a stand-in server world with its server-side handle.
package org.bukkit.craftbukkit.v1_19_R3;

public class CraftWorld extends standin.HostWorld {
    public net.minecraft.server.level.WorldServer getHandle() {
        return (net.minecraft.server.level.WorldServer) handle;
    }
}
