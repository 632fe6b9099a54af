/*
 * Glow backend whose two setGlowing overloads do nothing; GlowManager.getInstance never returns
 * it, so it has to be created directly.
 */
package dev.lone.serverbooster.main;

import java.util.Collection;

import org.bukkit.ChatColor;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class NoopGlower extends GlowManager
{

    @Override
    public void setGlowing(Entity entity, Player player, ChatColor color)
    {

    }

    @Override
    public void setGlowing(Entity entity, Collection players, ChatColor color)
    {

    }
}
