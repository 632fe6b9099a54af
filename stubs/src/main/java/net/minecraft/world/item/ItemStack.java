// Stand-in for the Minecraft server's ItemStack of 1.17 and newer: the Bukkit stack it holds.
package net.minecraft.world.item;

public final class ItemStack {
    public final org.bukkit.inventory.ItemStack stack;

    public ItemStack(org.bukkit.inventory.ItemStack stack) {
        this.stack = stack;
    }
}
