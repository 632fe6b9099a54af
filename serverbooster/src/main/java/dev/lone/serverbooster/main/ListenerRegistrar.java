/*
 * Registers a plugin's event listener only when no listener of the same class, or a subclass of
 * it, is already registered for that plugin. It can also remove a listener from every handler
 * list.
 */
package dev.lone.serverbooster.main;

import org.bukkit.Bukkit;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class ListenerRegistrar {

    public static void registerListener(Listener listener, Plugin plugin) {
        // Check if already registered
        for (RegisteredListener registeredListener : HandlerList.getRegisteredListeners(plugin)) {
            // isInstance also matches a registered subclass instance. A listener with several
            // handler methods shows up once per handler in this loop, and any of those matches
            // stops registration.
            if (listener.getClass().isInstance(registeredListener.getListener())) {
                // Listener of this type is already registered
                return;
            }
        }

        Bukkit.getPluginManager().registerEvents(listener, plugin);
    }

    public static void unregisterListener(Listener listener) {
        HandlerList.unregisterAll(listener);
    }
}
