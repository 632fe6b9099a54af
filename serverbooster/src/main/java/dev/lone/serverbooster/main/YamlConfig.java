/*
 * Wraps one YAML file for a plugin. It resolves the path, which may sit under the data folder,
 * creates the parent folders, and loads the file. When autoLoad is on, loadConfig either copies
 * the default resource bundled with the plugin or, when mergeDefaults is on, adds any keys the
 * file is missing. The typed getters mostly check contains first and return the caller's default
 * when the key is absent. reload re-reads the file without copying or merging defaults, and save
 * and saveTo write the in-memory config back.
 */
package dev.lone.serverbooster.main;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.NotNull;

public class YamlConfig {
    Plugin plugin;
    private FileConfiguration config;
    private String path;
    private File file;
    /**
     * When false, loadConfig does nothing, although the constructor has still loaded whatever file
     * already exists.
     */
    private boolean autoLoad = true;
    private boolean mergeDefaults = false;
    /**
     * Set only by the relative constructor form. It stays null when an absolute path was given.
     */
    private String relativePath;

    public YamlConfig(Plugin plugin, boolean relative, String path, boolean autoLoad, boolean mergeDefaults) {
        this.plugin = plugin;

        if (relative) {
            this.relativePath = path;
            this.path = plugin.getDataFolder() + File.separator + path;
        } else {
            this.path = path;
        }

        if (!new File(this.path).exists()) {
            // Creates the parent folders so that the later copy or save can write the file.
            new File(this.path).getParentFile().mkdirs();
        }

        this.autoLoad = autoLoad;
        this.mergeDefaults = mergeDefaults;

        file = new File(this.path);
        // Loaded before loadConfig, so config is never null even if the file or its default
        // resource is missing.
        config = YamlConfiguration.loadConfiguration(file);

        loadConfig();
    }

    public YamlConfig(Plugin plugin, boolean relative, String path, boolean autoLoad) {
        this(plugin, relative, path, autoLoad, false);
    }

    public void reload() {
        config = YamlConfiguration.loadConfiguration(file);
    }

    // Search for config file on resources
    public void loadConfig() {
        if (autoLoad) {
            // Strips the "plugins/<plugin name>/" prefix in any mix of separators to get the path
            // of the bundled resource. For example, "plugins/<name>/lang/en.yml" becomes
            // "lang/en.yml".
            String defaultCfgPath = path
                    .replace("plugins/" + plugin.getName() + "/", "")
                    .replace("plugins\\" + plugin.getName() + "\\", "")
                    .replace("plugins\\" + plugin.getName() + "/", "");
            try {
                if (!file.exists()) {
                    // If no bundled resource exists at that path, getResource returns null. The
                    // resulting NullPointerException is caught below and reported.
                    FileUtils.copyInputStreamToFile(plugin.getResource(defaultCfgPath), file);
                } else {
                    if (mergeDefaults) {
                        // Add keys missing from the file using the bundled default resource
                        FileConfiguration defaultConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(plugin.getResource(defaultCfgPath), "UTF8"));

                        // getKeys(true) also lists section keys. When a whole section is missing,
                        // it is copied in one piece.
                        for (String key : defaultConfig.getKeys(true)) {
                            if (!config.contains(key))
                                config.set(key, defaultConfig.get(key));
                        }
                        config.save(file);
                    }
                }
                // Re-reads from disk after a copy or merge, so config matches what was written.
                config.load(file);
            } catch (IOException | InvalidConfigurationException | NullPointerException e) {
                e.printStackTrace();
                Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "ERROR LOADING file '" + path + "'");
            }
        }
    }

    public FileConfiguration getConfig() {
        return config;
    }

    public String getPath() {
        return path;
    }

    public String getRelativePath() {
        return relativePath;
    }

    private String colorize(String text) {
        return Colorizer.colorize(text);
    }

    private void warnMissing(String variable) {
        Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "MISSING FILE PROPERTY! '" + variable + "' in file '" + path + "'");
    }

    public void set(String key, Object value) {
        config.set(key, value);
    }

    public void save() {
        try {
            config.save(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void saveTo(File file) {
        try {
            config.save(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean contains(String path) {
        return config.contains(path);
    }

    /**
     * Returns the top-level child keys, or null when the path is absent. The path must hold a
     * section, because getConfigurationSection returns null otherwise.
     */
    public List getSectionKeys(String section) {
        if (!contains(section))
            return null;

        return new ArrayList(config.getConfigurationSection(section).getKeys(false));
    }

    public String getString(String path) {
        return config.getString(path);
    }

    public String getString(String path, String defaultValue) {
        if (!contains(path))
            return defaultValue;

        return config.getString(path);
    }

    public int getInt(String path) {
        return config.getInt(path);
    }

    public int getInt(String path, int defaultValue) {
        if (contains(path)) {
            return config.getInt(path);
        } else {
            return defaultValue;
        }
    }

    public double getDouble(String path, double defaultValue) {
        if (contains(path)) {
            return config.getDouble(path);
        } else {
            return defaultValue;
        }
    }

    public float getFloat(String path, float defaultValue) {
        if (contains(path)) {
            // Stored as a double and narrowed to float.
            return (float) config.getDouble(path);
        } else {
            return defaultValue;
        }
    }

    public float getFloat(String path) {
        return getFloat(path, 0);
    }

    public boolean getBoolean(String path) {
        return config.getBoolean(path);
    }

    public boolean getBoolean(String path, boolean defaultValue) {
        if (contains(path)) {
            return config.getBoolean(path);
        } else {
            return defaultValue;
        }
    }

    public Material getMaterial(String path, Material defaultValue) {
        if (contains(path)) {
            // valueOf is case-sensitive and throws IllegalArgumentException for an unknown name.
            return Material.valueOf(config.getString(path));
        } else {
            return defaultValue;
        }
    }

    public Material getMaterial(String path) {
        return getMaterial(path, null);
    }


    public PotionEffectType getPotionEffectType(String path) {
        if (contains(path)) {
            // Returns null both for an absent path and for a name the server does not recognise.
            return PotionEffectType.getByName(config.getString(path));
        } else {
            return null;
        }
    }

    public String getColoredString(String path) {
        return getColoredString(path, null);
    }

    public String getColoredString(String path, String defaultValue) {
        if (contains(path)) {
            return colorize(config.getString(path));
        } else {
            return defaultValue;
        }
    }

    public String getPlainString(String path) {
        // Translates '&' codes first and then strips every colour code, which gives plain text.
        // getStrippedString does the same thing.
        return ChatColor.stripColor(getColoredString(path));
    }

    public String getStrippedString(String path) {
        return ChatColor.stripColor(getColoredString(path));
    }

    public List getStringList(String path, boolean colorize) {
        if (colorize) {
            ArrayList<String> result = new ArrayList<>();

            try {
                // Returns a colorized copy of the list. An absent path gives an empty result.
                for (String line : config.getStringList(path)) {
                    result.add(colorize(line));
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                warnMissing(path);
            }
            return result;
        } else {
            return config.getStringList(path);
        }
    }

    public List getStringList(String path) {
        return getStringList(path, false);
    }

    public List getMaterialList(String path) {
        ArrayList<Material> result = new ArrayList<>();

        for (String line : config.getStringList(path)) {
            // Unknown names are logged and skipped. For example, ["STONE", "STONEE"] yields
            // [STONE] and prints one console warning.
            Material material = Material.getMaterial(line);
            if (material != null) {
                result.add(Material.valueOf(line));
            } else {
                Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "No material found with name " + line + ". Please check config '" + this.path + "'");
            }
        }

        return result;
    }

    public ConfigurationSection getSection(@NotNull String path) {
        return config.getConfigurationSection(path);
    }
}
