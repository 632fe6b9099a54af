// Stand-in for CraftBukkit's CraftWorld of v1_18_R2: a stand-in server world with its server-side handle.
package org.bukkit.craftbukkit.v1_18_R2;

public class CraftWorld extends standin.HostWorld {
    public net.minecraft.server.level.WorldServer getHandle() {
        return (net.minecraft.server.level.WorldServer) handle;
    }
}
