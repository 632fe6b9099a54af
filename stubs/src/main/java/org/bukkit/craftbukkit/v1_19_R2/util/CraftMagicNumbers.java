// Stand-in for CraftBukkit's CraftMagicNumbers of v1_19_R2: a material's server-side block or item.
package org.bukkit.craftbukkit.v1_19_R2.util;

/**
 * Each call builds a new object, whereas CraftBukkit returns shared registry instances.
 */
public final class CraftMagicNumbers {
    public static net.minecraft.world.level.block.Block getBlock(org.bukkit.Material material) {
        return new net.minecraft.world.level.block.Block(material);
    }

    public static net.minecraft.world.item.Item getItem(org.bukkit.Material material) {
        return new net.minecraft.world.item.Item(material);
    }
}
