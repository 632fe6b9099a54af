// Stand-in for the Bukkit API's Material: the materials the plugin and its tests name, with stack sizes.
package org.bukkit;

public enum Material {
    AIR(64), STONE(64), DIRT(64), COBBLESTONE(64), DIAMOND(64), APPLE(64), DIAMOND_SWORD(1, 1561), ELYTRA(1, 432),
    FIREWORK_ROCKET(64), TRIDENT(1, 250), ENDER_PEARL(16), EGG(16), HOPPER(64), WOODEN_PICKAXE(1, 59),
    STONE_PICKAXE(1, 131), IRON_PICKAXE(1, 250), GOLDEN_PICKAXE(1, 32), DIAMOND_PICKAXE(1, 1561);

    private final int maxStack;
    private final short maxDurability;

    Material(int maxStack) {
        this(maxStack, 0);
    }

    Material(int maxStack, int maxDurability) {
        this.maxStack = maxStack;
        this.maxDurability = (short) maxDurability;
    }

    public short getMaxDurability() {
        return maxDurability;
    }

    public int getMaxStackSize() {
        return maxStack;
    }

    public boolean isBlock() {
        // AIR gives false here, where Bukkit counts it as a block.
        return this == STONE || this == DIRT || this == COBBLESTONE || this == HOPPER;
    }

    /** The material of that name, or null if there is none. */
    public static Material getMaterial(String name) {
        for (Material m : values())
            if (m.name().equals(name)) return m;
        return null;
    }
}
