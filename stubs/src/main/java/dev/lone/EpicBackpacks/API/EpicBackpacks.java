// Stand-in for the EpicBackpacks plugin's API (not served): the stand-in's players carry no
// backpacks, so nothing is ever picked up into one.
package dev.lone.EpicBackpacks.API;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class EpicBackpacks {
    private EpicBackpacks() {
    }

    public static boolean autoPickupToAnyBackpack(Player player, ItemStack item) {
        return false;
    }
}
