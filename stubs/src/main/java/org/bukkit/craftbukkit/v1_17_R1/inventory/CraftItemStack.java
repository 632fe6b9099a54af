// Stand-in for CraftBukkit's CraftItemStack of v1_17_R1: copies and mirrors between Bukkit and server-side stacks.
package org.bukkit.craftbukkit.v1_17_R1.inventory;

public final class CraftItemStack extends org.bukkit.inventory.ItemStack {
    /** The server-side stack mirroring this one. */
    private final net.minecraft.world.item.ItemStack handle;

    private CraftItemStack(org.bukkit.inventory.ItemStack stack) {
        super(stack);
        handle = new net.minecraft.world.item.ItemStack(this);
    }

    public static net.minecraft.world.item.ItemStack asNMSCopy(org.bukkit.inventory.ItemStack stack) {
        return new net.minecraft.world.item.ItemStack(stack == null ? null : stack.clone());
    }

    public static CraftItemStack asCraftMirror(net.minecraft.world.item.ItemStack stack) {
        return new CraftItemStack(stack.stack);
    }

    /**
     * This stub gives null when the handle has no stack; CraftBukkit returns an air stack.
     */
    public static org.bukkit.inventory.ItemStack asBukkitCopy(net.minecraft.world.item.ItemStack stack) {
        return stack.stack == null ? null : stack.stack.clone();
    }
}
