// Stand-in for the Bukkit API's HandlerList: one list of every registered handler, in priority order.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/**
 * Keeps one static list for all event types, unlike Bukkit, where each event class owns its own
 * HandlerList instance.
 */
public class HandlerList {
    private static final List<RegisteredListener> ALL = new CopyOnWriteArrayList<>();

    /** Called by the stand-in server's PluginManager. */
    public static synchronized void register(RegisteredListener listener) {
        List<RegisteredListener> sorted = new ArrayList<>(ALL);
        sorted.add(listener);
        sorted.sort(Comparator.comparing(RegisteredListener::getPriority));
        ALL.clear();
        ALL.addAll(sorted);
    }

    public static List<RegisteredListener> getRegisteredListeners() {
        return ALL;
    }

    public static ArrayList<RegisteredListener> getRegisteredListeners(Plugin plugin) {
        ArrayList<RegisteredListener> out = new ArrayList<>();
        for (RegisteredListener l : ALL) if (l.getPlugin() == plugin) out.add(l);
        return out;
    }

    public static void unregisterAll(Listener listener) {
        ALL.removeIf(l -> l.getListener() == listener);
    }

    public static void unregisterAll(Plugin plugin) {
        ALL.removeIf(l -> l.getPlugin() == plugin);
    }
}
