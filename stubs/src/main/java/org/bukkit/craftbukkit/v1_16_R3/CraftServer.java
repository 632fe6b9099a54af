// Stand-in for CraftBukkit's CraftServer of v1_16_R3: the stand-in server emulating that version.
package org.bukkit.craftbukkit.v1_16_R3;

public class CraftServer extends standin.StandInServer {
}
