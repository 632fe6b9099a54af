// Base of the stand-in server-side (NMS) world of every emulated version: its host world and the
// spigot world settings object.
package standin;

public abstract class NmsWorld {
    public final HostWorld host;
    public final org.spigotmc.SpigotWorldConfig spigotConfig = new org.spigotmc.SpigotWorldConfig();

    protected NmsWorld(HostWorld host) {
        this.host = host;
    }

    /** An entity entered the world: it is tracked (and, where the version keeps one, in the ticking map). */
    protected void added(NmsEntity entity) {
        host.tracker.put(entity.host.getEntityId(), entity);
    }

    /** An entity left the world. */
    protected void removed(NmsEntity entity) {
    }

    /** The version the stand-in server emulates, e.g. v1_20_R3. */
    protected static String version() {
        return ((StandInServer) org.bukkit.Bukkit.getServer()).getNmsVersion();
    }
}
