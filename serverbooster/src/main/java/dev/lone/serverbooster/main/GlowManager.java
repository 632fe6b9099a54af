/*
 * Chooses the glow backend once. The first getInstance call picks GlowApiGlower if a plugin named
 * GlowAPI is loaded and enabled, otherwise ScoreboardGlower, and caches that choice. Because the
 * check is not repeated, enabling GlowAPI later does not change the returned instance.
 */
package dev.lone.serverbooster.main;

import java.util.Collection;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public abstract class GlowManager
{
    private static GlowManager instance;

    public static GlowManager getInstance()
    {
        if (instance == null)
        {
            Plugin glow = Bukkit.getPluginManager().getPlugin("GlowAPI");
            if (glow != null && glow.isEnabled())
            {
                instance = new GlowApiGlower();
            }
            else
            {
                instance = new ScoreboardGlower();
            }
        }
        return instance;
    }

    public abstract void setGlowing(Entity entity, Player player, ChatColor color);
    public abstract void setGlowing(Entity entity, Collection players, ChatColor color);
}
