// Stand-in for the Bukkit API's Plugin: the members the plugin calls.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    File getDataFolder();

    InputStream getResource(String filename);

    String getName();

    Logger getLogger();

    Server getServer();

    boolean isEnabled();

    void onEnable();

    void onDisable();
}
