// Stand-in for the Minecraft server's Entity of 1.17 and newer (one package for every version from
// 1.17): each obfuscated member answers what it means in the emulated version (standin.Obfuscation).
package net.minecraft.world.entity;

import net.minecraft.network.chat.IChatBaseComponent;

public class Entity extends standin.NmsEntity {
    public Entity(standin.HostEntity host) {
        super(host);
    }

    @SuppressWarnings("unchecked")
    public <T extends org.bukkit.entity.Entity> T getBukkitEntity() {
        return (T) host;
    }

    @SuppressWarnings("unchecked")
    protected <T> T answer(String name) {
        switch (standin.Obfuscation.meaning("Entity", name)) {
            case "id":
                return (T) Integer.valueOf(host.getEntityId());
            case "type":
                return (T) EntityTypes.of(host.getType());
            case "dimension":
                return (T) ((standin.NmsWorld) host.getHostWorld().handle).dimensionKey;
            case "customName":
                return (T) (host.getCustomName() == null ? null : new IChatBaseComponent(host.getCustomName()));
            case "invulnerable":
                return (T) Boolean.valueOf(host.isInvulnerable());
            default:
                throw new IllegalStateException(name);
        }
    }

    public <T> T aj() {
        return answer("aj");
    }

    public <T> T ai() {
        return answer("ai");
    }

    public <T> T af() {
        return answer("af");
    }

    public boolean cr() {
        return answer("cr");
    }

    public <T> T dM() {
        return answer("dM");
    }

    /** Sets the custom name (every version's name for it takes a chat component). */
    public void b(IChatBaseComponent name) {
        host.setCustomName(name == null ? null : name.getString());
    }
}
