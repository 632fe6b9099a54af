// Stand-in for LoneLibs' Mat (not served): a material under its modern name, looked up from a
// material name and data value.
package dev.lone.LoneLibs;

import org.bukkit.Material;

public final class Mat {
    private final Material material;

    private Mat(Material material) {
        this.material = material;
    }

    /** The material of that name (data values name no other material on 1.13+), or null. */
    public static Mat requestXMaterial(String name, byte data) {
        try {
            return new Mat(Material.valueOf(name));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static Mat fromMaterial(Material material) {
        return new Mat(material);
    }

    /** Whether the server has the 1.13+ material names; every supported version has. */
    public static boolean isNewVersion() {
        return true;
    }

    @Override
    public String toString() {
        return material.name();
    }
}
