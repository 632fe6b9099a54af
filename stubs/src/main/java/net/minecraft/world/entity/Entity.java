// Stand-in for the Minecraft server's Entity of 1.17 and newer (one package for every version from
// 1.17): each obfuscated member answers what it means in the emulated version (standin.Obfuscation).
// A name with two meanings across versions (ae, ad, af) is generic, typed by its caller.
package net.minecraft.world.entity;

import net.minecraft.network.chat.IChatBaseComponent;

public class Entity extends standin.NmsEntity {
    /** The entity's world under each version's field name. */
    public Object s, t, H;
    /** Looked up by name on 1.17. */
    protected int b;

    public Entity(standin.HostEntity host) {
        super(host);
    }

    @Override
    protected void setWorld(Object worldHandle) {
        s = t = H = worldHandle;
    }

    @SuppressWarnings("unchecked")
    public <T extends org.bukkit.entity.Entity> T getBukkitEntity() {
        return (T) host;
    }

    @SuppressWarnings("unchecked")
    private <T> T answer(String name) {
        switch (standin.Obfuscation.meaning("Entity", name)) {
            case "id":
                return (T) Integer.valueOf(host.getEntityId());
            case "type":
                return (T) EntityTypes.of(host.getType());
            case "dimension":
                return (T) s;
            case "customName":
                return (T) getCustomName();
            case "invulnerable":
                return (T) Boolean.valueOf(host.isInvulnerable());
            default:
                throw new IllegalStateException(name);
        }
    }

    // 1.17 (Spigot names)
    public int getId() {
        return host.getEntityId();
    }

    public EntityTypes getEntityType() {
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

    // ids
    public int ah() {
        return answer("ah");
    }

    public int aj() {
        return answer("aj");
    }

    // types
    public EntityTypes ag() {
        return answer("ag");
    }

    public EntityTypes ai() {
        return answer("ai");
    }

    // custom names
    public IChatBaseComponent Z() {
        return answer("Z");
    }

    public IChatBaseComponent ab() {
        return answer("ab");
    }

    public IChatBaseComponent ac() {
        return answer("ac");
    }

    // invulnerable
    public boolean cg() {
        return answer("cg");
    }

    public boolean cm() {
        return answer("cm");
    }

    public boolean co() {
        return answer("co");
    }

    public boolean cq() {
        return answer("cq");
    }

    public boolean cr() {
        return answer("cr");
    }

    // dimensions
    public Object dI() {
        return answer("dI");
    }

    public Object dL() {
        return answer("dL");
    }

    public Object dM() {
        return answer("dM");
    }

    // two meanings: id in 1.18.2, type in 1.19.4 and 1.20.1
    public <T extends Number> T ae() {
        return answer("ae");
    }

    // two meanings: type in 1.18.2, custom name in 1.20.2
    public <T> T ad() {
        return answer("ad");
    }

    // two meanings: id in 1.19.4 and 1.20.1, custom name in 1.20.4
    public <T> T af() {
        return answer("af");
    }

    /** Sets the custom name (1.18.2's name for it). */
    public void a(IChatBaseComponent name) {
        setCustomName(name);
    }

    /** Sets the custom name (the name for it from 1.19). */
    public void b(IChatBaseComponent name) {
        setCustomName(name);
    }
}
