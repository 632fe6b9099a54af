// Stand-in for the Minecraft server's ItemStack of v1_16_R3: the Bukkit stack it holds.
package net.minecraft.server.v1_16_R3;

public final class ItemStack {
    public final org.bukkit.inventory.ItemStack stack;

    public ItemStack(org.bukkit.inventory.ItemStack stack) {
        this.stack = stack;
    }
}
