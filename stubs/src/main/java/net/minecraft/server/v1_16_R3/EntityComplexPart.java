// Stand-in for the Minecraft server's EntityComplexPart (a dragon's body part) of v1_16_R3.
package net.minecraft.server.v1_16_R3;

public class EntityComplexPart extends Entity {
    public EntityComplexPart(standin.HostEntity host) {
        super(host);
    }
}
