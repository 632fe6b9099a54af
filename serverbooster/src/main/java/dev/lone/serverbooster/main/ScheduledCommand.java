/*
 * Holds one console command that is run once, after its own delay, each time execute() is called.
 */
package dev.lone.serverbooster.main;

import dev.lone.serverbooster.Main;

import org.bukkit.Bukkit;

public class ScheduledCommand
{
    String command;
    long delayTicks;

    public ScheduledCommand(String command, long delayTicks)
    {
        this.command = command;
        this.delayTicks = delayTicks;
    }

    public void execute()
    {
        Bukkit.getScheduler().runTaskLater(Main.instance,
                () -> {
                    // {tps} is filled in when the command runs, not when it is scheduled, and is
                    // rounded to a whole number, so 17.6 becomes 18.
                    Bukkit.dispatchCommand(
                            Bukkit.getConsoleSender(),
                            command.replace("{tps}", String.format("%.0f", ServerStats.getInstance().getTps())));
                },
                delayTicks);
    }
}
