// Base of the stand-in server-side (NMS) world of every emulated version: its host world and the
// spigot world settings object.
package standin;

public abstract class NmsWorld {
    public final HostWorld host;
    public final org.spigotmc.SpigotWorldConfig spigotConfig = new org.spigotmc.SpigotWorldConfig();

    protected NmsWorld(HostWorld host) {
        this.host = host;
    }

    /** The version the stand-in server emulates, e.g. v1_20_R3. */
    protected static String version() {
        return ((StandInServer) org.bukkit.Bukkit.getServer()).getNmsVersion();
    }
}
