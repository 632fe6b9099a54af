/*
 * Wraps one YAML file, plugins/ServerBooster/<name>.yml, loaded when the object is built and
 * reloaded on each load call. Reads go to the in-memory FileConfiguration. The OrDefault variants
 * check contains first, so their defaults apply only when a path is absent. The colored getters
 * pass text through Colorizer. If colorizing throws NullPointerException, the missing path is
 * reported to the console and to every online operator. setValue changes only memory until save
 * writes the file.
 */
package dev.lone.serverbooster.main;

import dev.lone.serverbooster.Main;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

public class SimpleConfigFile {

    public static String versionCode = "460158";

    private FileConfiguration config;

    /**
     * Taken from Main.instance once, when the object is built.
     */
    private Main plugin = Main.instance;

    private String name;

    private File file;

    public SimpleConfigFile(String name) {
        this.name = name;
        this.load();
    }

    public void load() {
        // The path is relative, so it resolves against the server's working directory.
        // loadConfiguration yields an empty configuration when the file is missing.
        file = new File("plugins/ServerBooster/" + name + ".yml");
        config = YamlConfiguration.loadConfiguration(file);
    }

    public String getColoredString(String path) {

        // On a NullPointerException the same message goes to the console and each operator, and a
        // red placeholder naming the file is returned in place of the text.
        try {
            return Colorizer.colorize(config.getString(path));
        } catch (NullPointerException exception) {
            exception.printStackTrace();
            Bukkit.getServer().getConsoleSender().sendMessage("[ServerBooster] " + ChatColor.RED + "Error in file " + name + ".yml, please check its integrity or delete it and reload the plugin. '" + path + "' not found.");
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.isOp()) {
                    player.sendMessage("[ServerBooster] " + ChatColor.RED + "Error in file " + name + ".yml, please check its integrity or delete it and reload the plugin. '" + path + "' not found.");
                }
            }

            return ChatColor.RED + "ErrorInLangFile " + name + ".yml";
        }
    }

    public String getPlainString(String path) {
        // Because stripping runs on the colored result, an error placeholder also comes back
        // stripped.
        return ChatColor.stripColor(getColoredString(path));
    }

    public List getColoredStringList(String path) {
        ArrayList<String> list = new ArrayList<>();

        try {
            // getStringList gives an empty list for a missing path. If an error occurs, the lines
            // colorized before it are still returned.
            for (String line : config.getStringList(path)) {
                list.add(Colorizer.colorize(line));
            }
        } catch (
                        NullPointerException exception) {
            exception.printStackTrace();
            Bukkit.getServer().getConsoleSender().sendMessage("[ServerBooster] " + ChatColor.RED + "Error in file " + name + ".yml, please check its integrity or delete it and reload the plugin. '" + path + "' not found.");
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.isOp()) {
                    player.sendMessage("[ServerBooster] " + ChatColor.RED + "Error in file " + name + ".yml, please check its integrity or delete it and reload the plugin. '" + path + "' not found.");
                }
            }
        }


        return list;
    }

    public List getSectionKeys(String path) {

        // Only direct child keys are listed, since getKeys is called with false.
        return new ArrayList<String>(config.getConfigurationSection(path).getKeys(false));
    }

    public FileConfiguration getConfig() {
        return config;
    }

    public String getName() {
        return name;
    }

    public void setValue(String path, Object value) {
        // Stays in memory until save is called.
        config.set(path, value);
    }

    public void save() {
        try {
            // A failed write only prints the stack trace, and the file keeps its old contents.
            config.save(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getString(String path) {
        return config.getString(path);
    }

    public String getStringOrDefault(String path, String defaultVal) {
        // A path that is present but of the wrong type still goes to config. For example,
        // getIntOrDefault on a text value returns config's 0, not defaultVal.
        if (contains(path)) return config.getString(path);
        return defaultVal;
    }

    public int getInt(String path) {
        return config.getInt(path);
    }

    public int getIntOrDefault(String path, int defaultVal) {
        if (contains(path)) return config.getInt(path);
        return defaultVal;
    }

    public double getDoubleOrDefault(String path, double defaultVal) {
        if(contains(path)) return config.getDouble(path);
        return defaultVal;
    }

    public boolean getBoolean(String path) {
        return config.getBoolean(path);
    }

    public boolean getBooleanOrDefault(String path, boolean defaultVal) {
        if (contains(path)) return config.getBoolean(path);
        return defaultVal;
    }

    public Material getMaterial(String path) {
        // An absent path gives null. A present name that matches no Material makes valueOf throw
        // IllegalArgumentException.
        if (contains(path)) return Material.valueOf(config.getString(path));
        return null;
    }

    public PotionEffectType getPotionEffectType(String path) {
        // Gives null for an absent path, and getByName also gives null for an unknown effect name.
        if (contains(path)) return PotionEffectType.getByName(config.getString(path));
        return null;
    }

    public boolean contains(String path) {
        return config.contains(path);
    }
}
