// Stand-in for CraftBukkit's CraftEntity of v1_19_R3: a stand-in server entity with its server-side handle.
package org.bukkit.craftbukkit.v1_19_R3.entity;

public class CraftEntity extends standin.HostEntity {
    public net.minecraft.world.entity.Entity getHandle() {
        return (net.minecraft.world.entity.Entity) handle;
    }
}
