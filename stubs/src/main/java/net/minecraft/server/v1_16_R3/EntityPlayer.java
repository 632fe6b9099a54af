// Stand-in for the Minecraft server's EntityPlayer of v1_16_R3.
package net.minecraft.server.v1_16_R3;

public class EntityPlayer extends net.minecraft.server.v1_16_R3.Entity {
    public int ping;

    public EntityPlayer(standin.HostEntity host) {
        super(host);
    }
}
