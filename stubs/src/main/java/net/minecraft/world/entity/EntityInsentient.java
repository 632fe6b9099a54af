// Stand-in for the Minecraft server's EntityInsentient (a mob) of 1.17 and newer (one package for every version from 1.17).
package net.minecraft.world.entity;

public class EntityInsentient extends Entity {
    public EntityInsentient(standin.HostEntity host) {
        super(host);
    }
}
