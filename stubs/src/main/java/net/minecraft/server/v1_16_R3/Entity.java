// Stand-in for the Minecraft server's Entity of v1_16_R3: the members the plugin calls.
package net.minecraft.server.v1_16_R3;

public class Entity extends standin.NmsEntity {
    public Entity(standin.HostEntity host) {
        super(host);
    }

    @SuppressWarnings("unchecked")
    public <T extends org.bukkit.entity.Entity> T getBukkitEntity() {
        return (T) host;
    }
}
