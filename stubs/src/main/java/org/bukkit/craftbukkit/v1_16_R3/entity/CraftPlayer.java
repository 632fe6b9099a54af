// Stand-in for CraftBukkit's CraftPlayer of v1_16_R3.
package org.bukkit.craftbukkit.v1_16_R3.entity;

public class CraftPlayer extends CraftLivingEntity implements org.bukkit.entity.Player {
    @Override
    public net.minecraft.server.v1_16_R3.EntityPlayer getHandle() {
        return (net.minecraft.server.v1_16_R3.EntityPlayer) handle;
    }
}
