/*
 * Wraps one YAML file under plugins/ServerBooster. The file is created from the jar's bundled
 * resource of the same name when absent, and can be topped up with keys the bundled copy has but
 * the disk copy lacks. Message getters colorize text and turn a missing key into a console and
 * operator warning instead of an exception. The other getters read typed values from the loaded
 * FileConfiguration, and the OrDefault variants return the caller's default when the key is
 * absent. Changes made through set stay in memory until save writes them.
 */
package dev.lone.serverbooster.main;

import dev.lone.serverbooster.Main;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

@SuppressWarnings("ALL")
public class ConfigFile
{
    public static String resourceId = "000000";
    private FileConfiguration config;
    private Main plugin;
    private String name;
    private File file;
    /**
     * When true, loadFile merges keys missing from an existing file out of the bundled resource
     * and saves the result.
     */
    private boolean updateMissingKeys = false;

    public ConfigFile(String fileName, boolean updateMissingKeys)
    {
        this.plugin = Main.instance;
        this.name = fileName;
        this.updateMissingKeys = updateMissingKeys;
        // The path is relative to the server's working directory: a name of "config" gives
        // plugins/ServerBooster/config.yml.
        file = new File("plugins/ServerBooster" + "/" + name + ".yml");
        // Gives an empty configuration when the file does not exist yet; loadFile then creates the
        // file and reloads it.
        config = YamlConfiguration.loadConfiguration(file);
        loadFile();
    }

    public void reload()
    {
        // Reads the disk file again without the missing-key merge that loadFile does.
        config = YamlConfiguration.loadConfiguration(file);
    }

    public void loadFile()
    {
        try
        {
            if (!file.exists())
            {
                // On first run the bundled resource is copied byte for byte, so its comments and
                // layout are kept.
                FileUtils.copyInputStreamToFile(plugin.getResource(name + ".yml"), file);
            }
            else
            {
                if (updateMissingKeys)
                {
                    //Update missing keys
                    YamlConfiguration resourceConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(plugin.getResource(name + ".yml")));
                    // getKeys(true) lists every nested path, so a missing leaf under an existing
                    // section is added too, while keys already present keep the user's value. For
                    // example, a bundled a.b and a.c with a disk file holding only a.b adds a.c.
                    for (String k : resourceConfig.getKeys(true))
                    {
                        if (!config.contains(k))
                        {
                            config.set(k, resourceConfig.get(k));
                        }
                    }
                    config.save(file);
                }
            }
            // Reloads from disk so config matches the file as it now stands after copying or
            // merging.
            config.load(file);
        }
        catch (IOException | InvalidConfigurationException e)
        {
            e.printStackTrace();
        }
        catch (NullPointerException e)
        {
            // A NullPointerException is taken to mean the jar has no resource of this name
            // (getResource returns null). The file is then reported as a custom one, and
            // config.load is skipped, leaving the values read in the constructor.
            Bukkit.getConsoleSender().sendMessage(ChatColor.YELLOW + "Using custom language file '" + name + "'");
        }
    }

    public String getMessage(String key)
    {
        try
        {
            // Any NullPointerException from the lookup or from colorizing is handled below as a
            // missing key.
            return Colorizer.colorize(config.getString(key));
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
            Bukkit.getServer().getConsoleSender().sendMessage("[ServerBooster] " + net.md_5.bungee.api.ChatColor.RED + "Error in file " + name + ".yml, please check its integrity or delete it and reload the plugin. '" + key + "' not found.");

            //Message to OPs
            for (Player p : Bukkit.getOnlinePlayers())
            {
                if (p.isOp())
                {
                    p.sendMessage("[ServerBooster] " + net.md_5.bungee.api.ChatColor.RED + "Error in file " + name + ".yml, please check its integrity or delete it and reload the plugin. '" + key + "' not found.");
                }
            }
            // Callers get a red marker naming the file instead of a null message.
            return net.md_5.bungee.api.ChatColor.RED + "ErrorInLangFile " + name + ".yml";
        }
    }

    public String getPlainMessage(String key)
    {
        return net.md_5.bungee.api.ChatColor.stripColor(getMessage(key));
    }

    public List<String> getMessageList(String key)
    {
        List<String> list = new ArrayList<>();
        try
        {
            // An absent key gives an empty list from getStringList, so the result is then simply
            // empty.
            for (String s : config.getStringList(key))
            {
                list.add(Colorizer.colorize(s));
            }
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
            Bukkit.getServer().getConsoleSender().sendMessage("[ServerBooster] " + net.md_5.bungee.api.ChatColor.RED + "Error in file " + name + ".yml, please check its integrity or delete it and reload the plugin. '" + key + "' not found.");

            //Message to OPs
            for (Player p : Bukkit.getOnlinePlayers())
            {
                if (p.isOp())
                {
                    p.sendMessage("[ServerBooster] " + net.md_5.bungee.api.ChatColor.RED + "Error in file " + name + ".yml, please check its integrity or delete it and reload the plugin. '" + key + "' not found.");
                }
            }
        }

        // On failure, the lines colorized before the exception are returned.
        return list;
    }

    public List<String> getSectionKeys(String key)
    {
        // Only the direct child keys of the section (getKeys(false)), copied into a new list.
        return new ArrayList<>(config.getConfigurationSection(key).getKeys(false));
    }

    public FileConfiguration getConfig()
    {
        return config;
    }

    public String getFileName()
    {
        return name;
    }

    public void set(String key, Object msg)
    {
        // Changes only the in-memory tree; save must be called to write it to the file.
        config.set(key, msg);
    }

    public void save()
    {
        try
        {
            config.save(file);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public String getString(String key)
    {
        return config.getString(key);
    }

    public String getStringOrDefault(String key, String def)
    {
        // Unlike getString, an absent key yields def instead of null.
        return contains(key) ? config.getString(key) : def;
    }

    public int getInt(String key)
    {
        return config.getInt(key);
    }

    public int getIntOrDefault(String key, int def)
    {
        // With the key absent, getInt would give 0; here getIntOrDefault("size", 5) returns 5.
        return contains(key) ? config.getInt(key) : def;
    }

    public double getDoubleOrDefault(String key, double def)
    {
        return contains(key) ? config.getDouble(key) : def;
    }

    public boolean getBoolean(String key)
    {
        return config.getBoolean(key);
    }

    public boolean getBooleanOrDefault(String key, boolean def)
    {
        return contains(key) ? config.getBoolean(key) : def;
    }

    public Material getMaterial(String key)
    {
        // An absent key gives null, while a present value that is not an exact Material constant
        // name makes Material.valueOf throw IllegalArgumentException.
        return contains(key) ? Material.valueOf(config.getString(key)) : null;
    }

    public PotionEffectType getPotionEffectType(String key)
    {
        // getByName returns null for an unknown effect name, so both an absent key and a bad name
        // yield null.
        return contains(key) ? PotionEffectType.getByName(config.getString(key)) : null;
    }

    public boolean contains(String key)
    {
        return config.contains(key);
    }

    public ChatColor getChatColor(String key)
    {
        String s = getString(key);
        try
        {
            // An unknown name, and a missing key (valueOf with a null name throws
            // NullPointerException), both end in the catch and give null.
            return ChatColor.valueOf(s);
        }
        catch (Throwable e) //IllegalArgumentException
        {
            return null;
        }
    }
}
