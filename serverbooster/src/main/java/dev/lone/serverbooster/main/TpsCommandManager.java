/*
 * Loads groups of console commands from config_tps.yml and runs each group when TPS drops to its
 * threshold, no more often than its delay allows. The constructor parses every group and then
 * starts an async timer. Each timer run adds 5 to a tick counter and compares it with each group's
 * last run value.
 */
package dev.lone.serverbooster.main;

import dev.lone.serverbooster.Main;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;

public class TpsCommandManager
{
    YamlConfig config;
    List groups = new ArrayList();

    long tickCounter = 0;

    public TpsCommandManager()
    {
        this.config = new YamlConfig(Main.plugin, true, "config_tps.yml", true, true);
        // When the feature is off or no groups are configured, the constructor returns early and
        // no timer is started.
        if (!config.getBoolean("tps-commands.enabled", false) || !config.contains("tps-commands.commands"))
            return;

        Set<String> groupNames = config.getSection("tps-commands.commands").getKeys(false);

        Iterator it = groupNames.iterator();
        while (it.hasNext())
        {
            String groupName = (String) it.next();
            ConfigurationSection groupSection = config.getSection("tps-commands.commands." + groupName);

            // Defaults are a 36000-tick gap between runs and a TPS threshold of 18.
            TpsCommandGroup group = new TpsCommandGroup(
                    groupSection.getLong("delay_ticks", 36000),
                    groupSection.getDouble("tps", 18)
            );

            // A group without a list is reported on the console and left out entirely.
            if (!groupSection.contains("list"))
            {
                Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "Missing 'list' attribute for tps-commands group: " + groupName);
                continue;
            }

            Set<String> keySet = groupSection.getConfigurationSection("list").getKeys(false);
            Iterator leafNodesIt = keySet.iterator();
            while (leafNodesIt.hasNext())
            {
                String leaf = (String) leafNodesIt.next();
                ConfigurationSection commandSection = groupSection.getConfigurationSection("list." + leaf);

                ScheduledCommand command = new ScheduledCommand(
                        commandSection.getString("command"),
                        commandSection.getLong("delay_ticks"));
                group.addCommand(command);
            }
            groups.add(group);
        }

        Bukkit.getScheduler().runTaskTimerAsynchronously(Main.plugin, () -> {
            // The counter adds the timer's 5-tick period on each run, so it counts scheduled ticks
            // since the timer started.
            tickCounter += 5;
            Iterator it1 = groups.iterator();
            while (it1.hasNext())
            {
                TpsCommandGroup group = (TpsCommandGroup) it1.next();

                if (PluginUtils.nms.getTps() <= group.getTps())
                {
                    // Example: a group with delay 36000 that first runs at counter 100 can run
                    // again once the counter reaches 36100, provided TPS is still at or below its
                    // threshold.
                    if (group.getLastRunTick() == 0 || //Never run yet
                            (tickCounter - group.getLastRunTick() >= group.getDelayTicks()))
                    {
                        group.runCommands();
                        group.setLastRunTick(tickCounter);
                    }
                }
            }

            if (tickCounter >= Long.MAX_VALUE)
            {
                tickCounter = 0;
            }
        }, 5, 5);
    }
}
