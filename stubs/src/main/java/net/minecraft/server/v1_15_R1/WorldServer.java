// Stand-in for the Minecraft server's WorldServer of v1_15_R1: the members the plugin calls.
package net.minecraft.server.v1_15_R1;

public class WorldServer extends standin.NmsWorld {
    public WorldServer(standin.HostWorld host) {
        super(host);
    }
}
