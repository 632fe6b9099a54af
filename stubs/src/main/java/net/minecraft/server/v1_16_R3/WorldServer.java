// Stand-in for the Minecraft server's WorldServer of v1_16_R3: the members the plugin calls.
package net.minecraft.server.v1_16_R3;

public class WorldServer extends standin.NmsWorld {
    public WorldServer(standin.HostWorld host) {
        super(host);
    }
}
