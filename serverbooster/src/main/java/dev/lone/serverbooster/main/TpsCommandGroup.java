/*
 * Holds a set of scheduled commands that TpsCommandManager runs together when TPS falls to the
 * group's level. It also keeps the minimum gap between runs and the tick counter value of the last
 * run, where 0 means the group has never run.
 */
package dev.lone.serverbooster.main;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TpsCommandGroup
{
    List commands; //List<ScheduledCommand>
    long delayTicks;
    double tps;
    long lastRunTick;

    public TpsCommandGroup(long delayTicks, double desiredTps)
    {
        this.delayTicks = delayTicks;
        this.tps = desiredTps;
        this.commands = new ArrayList<ScheduledCommand>();
    }

    public List getCommands()
    {
        return commands;
    }

    public void addCommand(ScheduledCommand command)
    {
        commands.add(command);
    }

    public long getDelayTicks()
    {
        return delayTicks;
    }

    public double getTps()
    {
        return tps;
    }

    public long getLastRunTick()
    {
        return lastRunTick;
    }

    public void setLastRunTick(long lastRunTick)
    {
        this.lastRunTick = lastRunTick;
    }

    /**
     * Each command is handed to the scheduler with its own delay, so every delay counts from this
     * call and not from the previous command.
     */
    public void runCommands()
    {
        Iterator it = commands.iterator();
        while (it.hasNext())
        {
            ScheduledCommand command = (ScheduledCommand) it.next();
            command.execute();
        }
    }
}
