// Stand-in for the Minecraft server's Item of v1_16_R3: its translation key.
package net.minecraft.server.v1_16_R3;

public class Item {
    private final org.bukkit.Material material;

    public Item(org.bukkit.Material material) {
        this.material = material;
    }

    public String getName() {
        return "item.minecraft." + material.name().toLowerCase();
    }
}
