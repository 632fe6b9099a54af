// Stand-in for the Minecraft server's AxisAlignedBB.
package net.minecraft.world.phys;

/**
 * Bounds held in a Bukkit BoundingBox.
 */
public class AxisAlignedBB {
    private final org.bukkit.util.BoundingBox box;

    public AxisAlignedBB(double x1, double y1, double z1, double x2, double y2, double z2) {
        box = new org.bukkit.util.BoundingBox(x1, y1, z1, x2, y2, z2);
    }

    public boolean contains(double x, double y, double z) {
        return box.contains(x, y, z);
    }
}
