// Stand-in for the Minecraft server's Entity of v1_16_R3: the members the plugin calls.
package net.minecraft.server.v1_16_R3;

/**
 * Members read and write the Bukkit host.
 */
public class Entity extends standin.NmsEntity {
    public World world;
    public boolean shouldBeRemoved;

    public Entity(standin.HostEntity host) {
        super(host);
    }

    @Override
    protected void setWorld(Object worldHandle) {
        world = (World) worldHandle;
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

    public IChatBaseComponent getCustomName() {
        return host.getCustomName() == null ? null : new IChatBaseComponent(host.getCustomName());
    }

    public boolean isInvulnerable() {
        return host.isInvulnerable();
    }

    public void setCustomName(IChatBaseComponent name) {
        host.setCustomName(name == null ? null : name.getString());
    }

    /**
     * A fixed 0.6 by 1.8 box for every type, unlike the server's per-type size.
     */
    public AxisAlignedBB getBoundingBox() {
        org.bukkit.Location l = host.getLocation();
        return new AxisAlignedBB(l.getX() - 0.3, l.getY(), l.getZ() - 0.3, l.getX() + 0.3, l.getY() + 1.8, l.getZ() + 0.3);
    }
}
