/*
 * Backs a YAML file in the plugin's data folder. load copies the bundled resource of the same name
 * on first run, parses the file, then calls onLoad and init in that order. save writes the
 * in-memory configuration back. reload re-parses the file without calling either hook, so values a
 * subclass cached in onLoad stay as they were. config and file are set only by load, so save and
 * reload expect load to have run first.
 */
package dev.lone.serverbooster.main;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class AbstractConfigFile
{
    protected FileConfiguration config;
    protected File file;
    protected String fileName;

    protected AbstractConfigFile(String fileName)
    {
        this.fileName = fileName;
    }

    public void load(Plugin plugin)
    {
        if (!plugin.getDataFolder().exists())
            plugin.getDataFolder().mkdir();

        file = new File(plugin.getDataFolder(), fileName);
        boolean isNew = false;
        // Only a missing file is seeded from the jar; an existing file is never overwritten, and
        // isNew tells onLoad which case happened.
        if (!file.exists())
        {
            isNew = true;
            try
            {
                file.createNewFile();
                try (final InputStream defConfigStream = plugin.getResource(fileName);
                     final OutputStream outputStream = new FileOutputStream(file)
                )
                {
                    ByteStreams.copy(defConfigStream, outputStream);
                }
            }
            catch (IOException e)
            {
                // A failure to create or copy the file aborts load with an unchecked exception, so
                // onLoad and init are not reached.
                throw new RuntimeException("Unable to create the file: " + fileName, e);
            }
        }
        config = YamlConfiguration.loadConfiguration(file);
        onLoad(isNew);
        init();
    }

    public abstract void onLoad(boolean firstLoad);

    public abstract void init();

    public void save()
    {
        try
        {
            config.save(file);
        }
        catch (IOException e)
        {
            Bukkit.getServer().getLogger().severe(String.format("Could not save %s!", fileName));
        }
    }

    public void reload()
    {
        config = YamlConfiguration.loadConfiguration(file);
    }

    public FileConfiguration getConfig()
    {
        return config;
    }

    public String getFileName()
    {
        return fileName;
    }
}
