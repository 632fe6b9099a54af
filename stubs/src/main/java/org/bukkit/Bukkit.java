// Stand-in for the Bukkit API's Bukkit: static access to the running (stand-in) server.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Each static call forwards to the server set by setServer.
 */
public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** Called by the stand-in server at start. */
    public static void setServer(Server server) {
        // Replaces any earlier server, unlike Bukkit, which throws when the server is already set.
        Bukkit.server = server;
    }

    public static String getVersion() {
        return server.getVersion();
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static org.bukkit.scoreboard.ScoreboardManager getScoreboardManager() {
        return server.getScoreboardManager();
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }
}
