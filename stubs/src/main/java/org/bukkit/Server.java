// Stand-in for the Bukkit API's Server: the members the plugin calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();

    String getVersion();

    Logger getLogger();

    ConsoleCommandSender getConsoleSender();

    Collection<? extends Player> getOnlinePlayers();

    List<World> getWorlds();

    World getWorld(String name);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    org.bukkit.scoreboard.ScoreboardManager getScoreboardManager();
}
