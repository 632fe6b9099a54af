// Stand-in for the Minecraft server's EntityPlayer of v1_15_R1.
package net.minecraft.server.v1_15_R1;

public class EntityPlayer extends net.minecraft.server.v1_15_R1.Entity {
    public int ping;

    public EntityPlayer(standin.HostEntity host) {
        super(host);
    }
}
