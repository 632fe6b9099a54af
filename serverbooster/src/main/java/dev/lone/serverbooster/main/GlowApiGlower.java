/*
 * Delegates glowing to the GlowAPI plugin for the given viewers. The ChatColor is mapped by its
 * constant name through GlowAPI.Color.valueOf, so a colour with no GlowAPI constant of the same
 * name throws.
 */
package dev.lone.serverbooster.main;

import java.util.Collection;

import org.bukkit.ChatColor;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.inventivetalent.glow.GlowAPI;

public class GlowApiGlower extends GlowManager
{


    @Override
    public void setGlowing(Entity entity, Player player, ChatColor color)
    {
        GlowAPI.setGlowing(entity, GlowAPI.Color.valueOf(color.name()), player);
    }

    @Override
    public void setGlowing(Entity entity, Collection players, ChatColor color)
    {
        GlowAPI.setGlowing(entity, GlowAPI.Color.valueOf(color.name()), players);
    }
}
