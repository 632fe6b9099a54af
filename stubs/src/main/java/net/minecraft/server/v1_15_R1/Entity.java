// Stand-in for the Minecraft server's Entity of v1_15_R1: the members the plugin calls.
package net.minecraft.server.v1_15_R1;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Getters read the Bukkit host; getCustomName gives a plain string, not the server's chat
 * component.
 */
public class Entity extends standin.NmsEntity {
    /** The id counter. */
    private static final AtomicInteger entityCount = new AtomicInteger(1 << 20);
    public WorldServer world;

    public Entity(standin.HostEntity host) {
        super(host);
    }

    @Override
    protected void setWorld(Object worldHandle) {
        world = (WorldServer) worldHandle;
    }

    @SuppressWarnings("unchecked")
    public <T extends org.bukkit.entity.Entity> T getBukkitEntity() {
        return (T) host;
    }

    public int getId() {
        return host.getEntityId();
    }

    public EntityTypes<?> getEntityType() {
        return EntityTypes.of(host.getType());
    }

    public Object getCustomName() {
        return host.getCustomName();
    }

    public boolean isInvulnerable() {
        return host.isInvulnerable();
    }
}
