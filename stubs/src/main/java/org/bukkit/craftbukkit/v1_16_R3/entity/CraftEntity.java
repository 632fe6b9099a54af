// Stand-in for CraftBukkit's CraftEntity of v1_16_R3: a stand-in server entity with its server-side handle.
package org.bukkit.craftbukkit.v1_16_R3.entity;

public class CraftEntity extends standin.HostEntity {
    public net.minecraft.server.v1_16_R3.Entity getHandle() {
        return (net.minecraft.server.v1_16_R3.Entity) handle;
    }
}
