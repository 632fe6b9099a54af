// Stand-in for the Bukkit API's Player: the members the plugin calls.
package org.bukkit.entity;

import org.bukkit.Material;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends LivingEntity, org.bukkit.OfflinePlayer {
    PlayerInventory getInventory();

    int getPing();

    boolean isOnline();

    boolean isGliding();

    void setCooldown(Material material, int ticks);

    int getCooldown(Material material);

    void playSound(org.bukkit.Location location, org.bukkit.Sound sound, float volume, float pitch);
}
