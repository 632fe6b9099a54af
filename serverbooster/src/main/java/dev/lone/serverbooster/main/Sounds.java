/*
 * Named sounds, each played to one given player at that player's own location, with volume and
 * pitch chosen by the caller.
 */
package dev.lone.serverbooster.main;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Sounds the plugin plays to a single player.
 */
public enum Sounds
{
    ITEM_PICKUP(Sound.ENTITY_ITEM_PICKUP);

    private final Sound sound;

    Sounds(Sound sound)
    {
        this.sound = sound;
    }

    public void play(Player player, float volume, float pitch)
    {
        player.playSound(player.getLocation(), sound, volume, pitch);
    }
}
