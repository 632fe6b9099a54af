package dev.lone.serverbooster.strings;

import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/**
 * The listener MergeListener registers once for the plugin; it handles no events.
 */
public class BoosterListener implements Listener
{
    /**
     * Keeps no reference to the plugin and holds no state.
     */
    public BoosterListener(Plugin plugin)
    {
    }
}
