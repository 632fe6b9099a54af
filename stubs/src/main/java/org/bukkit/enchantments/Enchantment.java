// Stand-in for the Bukkit API's Enchantment.
package org.bukkit.enchantments;

public class Enchantment {
    public static final Enchantment RIPTIDE = new Enchantment("RIPTIDE"), SILK_TOUCH = new Enchantment("SILK_TOUCH"),
            DURABILITY = new Enchantment("DURABILITY");
    private final String name;

    public Enchantment(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
