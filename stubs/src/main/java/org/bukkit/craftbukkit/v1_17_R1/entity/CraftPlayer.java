// Stand-in for CraftBukkit's CraftPlayer of v1_17_R1.
package org.bukkit.craftbukkit.v1_17_R1.entity;

public class CraftPlayer extends CraftLivingEntity implements org.bukkit.entity.Player {
    @Override
    public net.minecraft.server.level.EntityPlayer getHandle() {
        return (net.minecraft.server.level.EntityPlayer) handle;
    }
}
