// Stand-in for the Bukkit API's BlockFace: the horizontal faces.
package org.bukkit.block;

public enum BlockFace {
    NORTH, EAST, SOUTH, WEST, NORTH_EAST, NORTH_WEST, SOUTH_EAST, SOUTH_WEST
}
