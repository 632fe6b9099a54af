package dev.lone.serverbooster.entities_tracking.nms;

import dev.lone.serverbooster.main.PluginUtils;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.plugin.Plugin;

/**
 * Creates and holds the single version handler.
 */
public final class Nms
{
    private static INms instance;

    private Nms()
    {
    }

    /**
     * Creates the handler of the running server version, loaded by name so that other versions'
     * classes are never loaded.
     */
    public static INms create()
    {
        // The dots are swapped for commas because split takes a regex, and "." would match every
        // character. The fourth segment is the version tag, so org.bukkit.craftbukkit.v1_16_R3
        // gives v1_16_R3.
        String version = Bukkit.getServer().getClass().getPackage().getName().replace(".", ",").split(",")[3];
        String className;
        if (version.equals("v1_14_R1"))
            className = "dev.lone.serverbooster.impl.Support114";
        else if (version.equals("v1_15_R1"))
            className = "dev.lone.serverbooster.impl115.TrackingModule";
        else
            className = "dev.lone.serverbooster.entities_tracking.nms.impl." + version + ".NMSHandler";
        try
        {
            // Every handler class needs a public constructor that takes a Plugin. A class without
            // one fails here and lands in the catch.
            instance = (INms) Class.forName(className).getConstructor(Plugin.class).newInstance(PluginUtils.plugin);
        }
        catch (ReflectiveOperationException e)
        {
            PluginUtils.sendConsole(ChatColor.RED + "No entity tracking support for this server version: " + version);
            // Callers get null on unsupported versions and have to check for it.
            instance = null;
        }
        return instance;
    }

    /** The handler created by create(), or null before it ran. */
    public static INms getInstance()
    {
        return instance;
    }
}
