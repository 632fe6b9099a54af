/*
 * Reads four integer limits from the "defaults" section of a configuration and exposes them
 * through read-only getters. A missing key, or a missing section, leaves that limit at -1, so
 * callers see -1 for any limit that was not set.
 */
package dev.lone.serverbooster.main;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public class DefaultLimits {

    private int age;
    private int radiusMax;
    private int chunkMax;
    private int cull;

    /**
     * Values are fixed here, since no setter exists. For example, a section holding only age: 40
     * gives getAge 40 and -1 from the other three getters.
     */
    public DefaultLimits(FileConfiguration config) {
        ConfigurationSection defConfig = config.getConfigurationSection("defaults");
        if (defConfig != null) {
            age = defConfig.getInt("age", -1);
            radiusMax = defConfig.getInt("radius_max", -1);
            chunkMax = defConfig.getInt("chunk_max", -1);
            cull = defConfig.getInt("cull", -1);
        } else {
            //If the section does not exist, set it to -1 for all variables.
            age = -1;
            radiusMax = -1;
            chunkMax = -1;
            cull = -1;
        }
    }

    public int getAge() {
        return age;
    }

    public int getRadiusMax() {
        return radiusMax;
    }

    public int getChunkMax() {
        return chunkMax;
    }

    public int getCull() {
        return cull;
    }
}
