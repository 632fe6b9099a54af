// Base of the stand-in server-side (NMS) entity of every emulated version: the state a server's
// entity keeps for tracking, ticking (activatedTick) and mob awareness.
package standin;

public abstract class NmsEntity {
    public final HostEntity host;
    public boolean valid = true;
    public long activatedTick;
    public boolean aware = true;

    protected NmsEntity(HostEntity host) {
        this.host = host;
    }

    /** Called when the entity enters a world, with that world's server-side handle. */
    protected void setWorld(Object worldHandle) {
    }

    /** Ticking: in the world's ticking map where the version keeps one (1.14, 1.15), else by activatedTick. */
    public boolean isTicking() {
        Object world = host.getHostWorld() == null ? null : host.getHostWorld().handle;
        if (world instanceof TickMapWorld) return ((TickMapWorld) world).entitiesById.containsValue(this);
        return activatedTick != Integer.MIN_VALUE;
    }

    /** The version the stand-in server emulates, e.g. v1_20_R3. */
    protected static String version() {
        return ((StandInServer) org.bukkit.Bukkit.getServer()).getNmsVersion();
    }
}
