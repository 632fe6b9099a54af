/*
 * Chooses a version backend by searching the server version string: a string containing 1.14 gets
 * Support114, otherwise one containing 1.15 gets TrackingModule.
 */
package dev.lone.serverbooster.support;

import dev.lone.serverbooster.entities_tracking.nms.INms;
import dev.lone.serverbooster.impl.Support114;
import dev.lone.serverbooster.impl115.TrackingModule;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class SupportFactory
{
    private SupportFactory()
    {}

    public static INms create(Plugin plugin)
    {
        if (Bukkit.getServer().getVersion().contains("1.14"))
        {
            return new Support114(plugin);
        }
        else if (Bukkit.getServer().getVersion().contains("1.15"))
        {
            return new TrackingModule(plugin);
        }
        else
        {
            // Any other version is logged as severe and null is returned, so callers must handle a
            // missing backend.
            plugin.getLogger().severe("Could not find support for this Spigot version.");
        }
        return null;
    }
}
