// Stand-in for CraftBukkit's CraftMagicNumbers of v1_16_R3: a material's server-side block or item.
package org.bukkit.craftbukkit.v1_16_R3.util;

/**
 * Each call builds a new object, whereas CraftBukkit returns shared registry instances.
 */
public final class CraftMagicNumbers {
    public static net.minecraft.server.v1_16_R3.Block getBlock(org.bukkit.Material material) {
        return new net.minecraft.server.v1_16_R3.Block(material);
    }

    public static net.minecraft.server.v1_16_R3.Item getItem(org.bukkit.Material material) {
        return new net.minecraft.server.v1_16_R3.Item(material);
    }
}
