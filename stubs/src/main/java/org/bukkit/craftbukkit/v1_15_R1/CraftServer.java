// Stand-in for CraftBukkit's CraftServer of v1_15_R1: the stand-in server emulating that version.
package org.bukkit.craftbukkit.v1_15_R1;

public class CraftServer extends standin.StandInServer {
}
