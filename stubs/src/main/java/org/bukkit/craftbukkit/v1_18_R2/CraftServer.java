// Stand-in for CraftBukkit's CraftServer of v1_18_R2: the stand-in server emulating that version.
package org.bukkit.craftbukkit.v1_18_R2;

public class CraftServer extends standin.StandInServer {
}
