// Stand-in for the Minecraft server's EntityInsentient (a mob) of v1_16_R3.
package net.minecraft.server.v1_16_R3;

public class EntityInsentient extends Entity {
    public EntityInsentient(standin.HostEntity host) {
        super(host);
    }
}
