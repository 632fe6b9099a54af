// Stand-in for the Minecraft server's EntityPlayer of 1.17 and newer (one package for every version from 1.17).
package net.minecraft.server.level;

public class EntityPlayer extends net.minecraft.world.entity.Entity {
    public EntityPlayer(standin.HostEntity host) {
        super(host);
    }
}
