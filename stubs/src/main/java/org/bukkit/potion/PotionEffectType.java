// Stand-in for the Bukkit API's PotionEffectType: looked up by name.
package org.bukkit.potion;

import java.util.HashMap;
import java.util.Map;

public final class PotionEffectType {
    private static final Map<String, PotionEffectType> BY_NAME = new HashMap<>();
    public static final PotionEffectType SPEED = new PotionEffectType("SPEED");
    public static final PotionEffectType SLOW = new PotionEffectType("SLOW");
    public static final PotionEffectType GLOWING = new PotionEffectType("GLOWING");
    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
        BY_NAME.put(name, this);
    }

    public String getName() {
        return name;
    }

    public static PotionEffectType getByName(String name) {
        // Only three types exist here, so other names that Bukkit knows give null.
        return BY_NAME.get(name.toUpperCase());
    }
}
