// Stand-in for the Minecraft server's Block of 1.17 and newer: its translation key.
package net.minecraft.world.level.block;

public class Block {
    private final org.bukkit.Material material;

    public Block(org.bukkit.Material material) {
        this.material = material;
    }

    private String answer(String name) {
        standin.Obfuscation.meaning("Block", name);
        return getDescriptionId();
    }

    /** The translation key (Spigot's name). */
    public String getDescriptionId() {
        return "block.minecraft." + material.name().toLowerCase();
    }

    public String g() {
        return answer("g");
    }

    public String f() {
        return answer("f");
    }

    public String h() {
        return answer("h");
    }
}
