/*
 * Registers a listener with a plugin unless that plugin already has a registered listener that is
 * an instance of the same class or a subclass, so repeated calls do not double its handlers;
 * unregisterListener removes the listener from every handler list.
 */
package dev.lone.serverbooster.Utils;

import java.util.ArrayList;

import org.bukkit.Bukkit;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class ListenerRegistry
{
    public static void registerListenerOnce(Listener listener, Plugin plugin)
    {
        ArrayList<RegisteredListener> rl = HandlerList.getRegisteredListeners(plugin);

        for (RegisteredListener r : rl)
        {
            if(listener.getClass().isInstance(r.getListener()))
            {
                    return; //Prevent duplicate listeners!
                }
            }
            Bukkit.getPluginManager().registerEvents(listener, plugin);
        }

        public static void unregisterListener(Listener listener)
        {
            HandlerList.unregisterAll(listener);
        }

}
