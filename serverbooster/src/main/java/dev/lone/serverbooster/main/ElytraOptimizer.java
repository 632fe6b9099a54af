/*
 * Reads the optimize-elytra settings and, when each is enabled, attaches a riptide cooldown
 * listener or a firework rocket cooldown listener with its configured delay. FireworkNerfListener
 * reads the worlds set directly to limit itself to the listed worlds. enable() fills that set
 * before either sub-listener is registered.
 */
package dev.lone.serverbooster.main;

import dev.lone.serverbooster.Main;

import java.util.HashSet;

import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

public class ElytraOptimizer implements Listener
{
    private final Plugin plugin;
    HashSet worlds;
    private boolean riptideNerfEnabled;
    private int riptideDelay;
    private boolean fireworkNerfEnabled;
    private int fireworkDelay;

    public ElytraOptimizer(Plugin plugin)
    {
        this.plugin = plugin;
    }

    public void enable()
    {
        ListenerRegistrar.registerListener(this, plugin);
        this.worlds = new HashSet(Main.settings.config.getStringList("optimize-elytra.worlds"));
        riptideNerfEnabled =
                Main.settings.config.getBoolean("optimize-elytra.reptide-trident-nerf.enabled");
        riptideDelay =
                Main.settings.config.getInt("optimize-elytra.reptide-trident-nerf.delay");
        fireworkNerfEnabled =
                Main.settings.config.getBoolean("optimize-elytra.firework-nerf.enabled");
        fireworkDelay =
                Main.settings.config.getInt("optimize-elytra.firework-nerf.delay");

        // Each delay is passed unchanged to its listener; FireworkNerfListener uses its delay as a
        // cooldown in ticks.
        if (riptideNerfEnabled)
            new RiptideCooldownListener(this, riptideDelay).register(plugin);
        if (fireworkNerfEnabled)
            new FireworkNerfListener(this, fireworkDelay).register(plugin);
    }
}
