// Stand-in for the Minecraft server's EntityInsentient (a mob) of v1_16_R3.
package net.minecraft.server.v1_16_R3;

public class EntityInsentient extends Entity {
    /** The float goal, cleared by the plugin when it stops a mob's ticking. */
    public Object goalFloat = new Object();

    public EntityInsentient(standin.HostEntity host) {
        super(host);
    }
}
