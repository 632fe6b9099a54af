// Stand-in for the Minecraft server's Entity of v1_14_R1: the members the plugin calls.
package net.minecraft.server.v1_14_R1;

public class Entity extends standin.NmsEntity {
    public Entity(standin.HostEntity host) {
        super(host);
    }

    @SuppressWarnings("unchecked")
    public <T extends org.bukkit.entity.Entity> T getBukkitEntity() {
        return (T) host;
    }
}
