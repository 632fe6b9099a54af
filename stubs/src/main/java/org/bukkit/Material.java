// Stand-in for the Bukkit API's Material: the materials the plugin and its tests name, with stack sizes.
package org.bukkit;

public enum Material {
    AIR(64), STONE(64), DIRT(64), COBBLESTONE(64), DIAMOND(64), APPLE(64), DIAMOND_SWORD(1), ELYTRA(1),
    FIREWORK_ROCKET(64), TRIDENT(1), ENDER_PEARL(16), EGG(16), HOPPER(64);

    private final int maxStack;

    Material(int maxStack) {
        this.maxStack = maxStack;
    }

    public int getMaxStackSize() {
        return maxStack;
    }

    public boolean isBlock() {
        return this == STONE || this == DIRT || this == COBBLESTONE || this == HOPPER;
    }
}
