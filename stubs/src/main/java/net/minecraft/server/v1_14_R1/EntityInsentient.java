// Stand-in for the Minecraft server's EntityInsentient (a mob) of v1_14_R1.
package net.minecraft.server.v1_14_R1;

public class EntityInsentient extends Entity {
    public EntityInsentient(standin.HostEntity host) {
        super(host);
    }

    public boolean isNoAI() {
        return !host.hasAI();
    }
}
