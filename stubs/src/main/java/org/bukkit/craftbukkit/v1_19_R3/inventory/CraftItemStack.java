// Stand-in for CraftBukkit's CraftItemStack of v1_19_R3: copies between Bukkit and server-side stacks.
package org.bukkit.craftbukkit.v1_19_R3.inventory;

public final class CraftItemStack {
    private CraftItemStack() {
    }

    public static net.minecraft.world.item.ItemStack asNMSCopy(org.bukkit.inventory.ItemStack stack) {
        return new net.minecraft.world.item.ItemStack(stack == null ? null : stack.clone());
    }

    public static org.bukkit.inventory.ItemStack asBukkitCopy(net.minecraft.world.item.ItemStack stack) {
        return stack.stack == null ? null : stack.stack.clone();
    }
}
