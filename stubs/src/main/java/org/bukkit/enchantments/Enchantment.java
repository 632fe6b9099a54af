// Stand-in for the Bukkit API's Enchantment.
package org.bukkit.enchantments;

public class Enchantment {
    public static final Enchantment RIPTIDE = new Enchantment("RIPTIDE");
    private final String name;

    public Enchantment(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
