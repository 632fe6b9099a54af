// Stand-in for the Minecraft server's Item of 1.17 and newer: its translation key.
package net.minecraft.world.item;

public class Item {
    private final org.bukkit.Material material;

    public Item(org.bukkit.Material material) {
        this.material = material;
    }

    private String answer(String name) {
        standin.Obfuscation.meaning("Item", name);
        return getName();
    }

    /** The translation key (Spigot's name). */
    public String getName() {
        // Always the item prefix, even for block materials, which the server keys under block.
        return "item.minecraft." + material.name().toLowerCase();
    }

    public String a() {
        return answer("a");
    }
}
