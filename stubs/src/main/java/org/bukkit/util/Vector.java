// Stand-in for the Bukkit API's Vector.
package org.bukkit.util;

public class Vector {
    private final double x, y, z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    /**
     * This stub returns a new vector, unlike Bukkit, whose subtract and normalize change the
     * vector itself.
     */
    public Vector subtract(Vector o) {
        return new Vector(x - o.x, y - o.y, z - o.z);
    }

    public Vector normalize() {
        double length = Math.sqrt(dot(this));
        return new Vector(x / length, y / length, z / length);
    }

    public double dot(Vector o) {
        return x * o.x + y * o.y + z * o.z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
