// Stand-in for the Bukkit API's JavaPlugin; the stand-in server's loader hands it its name, folder and jar.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private String name;
    private File dataFolder;
    private URLClassLoader loader;
    private Server server;
    private Logger logger;
    private boolean enabled;

    /** Called by the stand-in server's loader before onEnable. */
    public final void init(String name, File dataFolder, URLClassLoader loader, Server server) {
        this.name = name;
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.server = server;
        this.logger = Logger.getLogger(name);
    }

    /** Called by the stand-in server around onEnable and onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public InputStream getResource(String filename) {
        try {
            URL url = loader.findResource(filename);
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
