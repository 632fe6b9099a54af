// Stand-in for the Minecraft server's EntityEnderDragon of v1_16_R3: its body parts.
package net.minecraft.server.v1_16_R3;

public class EntityEnderDragon extends EntityInsentient {
    public EntityEnderDragon(standin.HostEntity host) {
        super(host);
    }

    /**
     * Always empty, unlike the server's dragon, which has eight parts.
     */
    public EntityComplexPart[] eJ() {
        return new EntityComplexPart[0];
    }
}
