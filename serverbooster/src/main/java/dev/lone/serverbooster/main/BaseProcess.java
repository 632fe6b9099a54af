/*
 * Base for repeating tasks. Each instance schedules itself in its constructor to run every 61
 * ticks after a 61-tick delay, and keeps a string-keyed map of EntitiesWorldCache for subclasses
 * to fill.
 */
package dev.lone.serverbooster.main;

import dev.lone.serverbooster.entities_tracking.nms.EntitiesWorldCache;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

public abstract class BaseProcess extends BukkitRunnable
{
    protected Map<String, EntitiesWorldCache> data = new HashMap<>();

    public BaseProcess(Plugin plugin)
    {
        this.runTaskTimer(plugin, 61, 61);
    }


    public Map<String, EntitiesWorldCache> getData()
    {
        return data;
    }
}
