// Stand-in for the Minecraft server's Block of v1_16_R3: its translation key.
package net.minecraft.server.v1_16_R3;

public class Block {
    private final org.bukkit.Material material;

    public Block(org.bukkit.Material material) {
        this.material = material;
    }

    public String getDescriptionId() {
        return "block.minecraft." + material.name().toLowerCase();
    }
}
