// Stand-in for the GlowAPI plugin's API (not served): makes the entity glow in the colour for the
// given players; the stand-in shows one glow to everyone.
package org.inventivetalent.glow;

import java.util.Collection;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class GlowAPI {
    public enum Color {
        BLACK, DARK_BLUE, DARK_GREEN, DARK_AQUA, DARK_RED, DARK_PURPLE, GOLD, GRAY, DARK_GRAY, BLUE, GREEN, AQUA, RED,
        PURPLE, YELLOW, WHITE, NONE
    }

    private GlowAPI() {
    }

    public static void setGlowing(Entity entity, Color color, Player player) {
        entity.setGlowing(color != Color.NONE);
    }

    public static void setGlowing(Entity entity, Color color, Collection<? extends Player> players) {
        entity.setGlowing(color != Color.NONE && !players.isEmpty());
    }
}
