// Stand-in for the Minecraft server's ItemStack of v1_15_R1: the Bukkit stack it holds.
package net.minecraft.server.v1_15_R1;

public final class ItemStack {
    public final org.bukkit.inventory.ItemStack stack;

    public ItemStack(org.bukkit.inventory.ItemStack stack) {
        this.stack = stack;
    }
}
