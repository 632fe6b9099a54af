/*
 * Singleton over config_optimize_entities.yml. When load runs, it copies every setting into static
 * fields, so the static getters work without holding the instance. Each key is read with a
 * fallback default, and that default replaces the field's initial value. For example,
 * disable-tick-for-untracked-entities falls back to false even though the field starts true. Until
 * load has been called, the getters return the initial values and getFileConfig returns null.
 */
package dev.lone.serverbooster.main;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;

public final class Config extends AbstractConfigFile
{
    private static Config instance;

    private static int untrackAlwaysTicks;
    private static int untrackTpsTicks;
    private static int checkFrequency;
    private static int trackingRange;
    private static double tpsThreshold;
    private static boolean tpsEnabled;
    private static boolean alwaysEnabled;
    private static boolean logToConsole = true;
    private static boolean logDetailed = true;
    private static boolean disableTickUntracked = true;
    private static boolean disableAi;
    /**
     * Replaced by the list read from the worlds key; Bukkit's getStringList yields an empty list
     * when the key is absent.
     */
    private static List<String> worlds = new ArrayList<String>();
    private static boolean ignoreTamed;
    private static boolean ignoreCustomNamed;
    private static boolean ignoreInvulnerable;
    private static boolean ignoreDrops;
    private static boolean ignoreItemFrames;
    private static boolean ignoreArmorStands;
    private static boolean ignoreVillagers;
    private static boolean ignoreLeashed;
    private static boolean logTps;
    private static int logTpsInterval;
    private static boolean allWorlds;

    private Config()
    {
        super("config_optimize_entities.yml");
    }

    public static FileConfiguration getFileConfig()
    {
        return getInstance().config;
    }

    public static Config getInstance()
    {
        // Created lazily on first call, with no synchronisation. Construction only sets the file
        // name; the reading happens in load.
        if (instance == null) instance = new Config();
        return instance;
    }

    @Override
    public void onLoad(boolean firstLoad)
    {
        // Tick defaults assume 20 ticks per second: 12000 ticks is ten minutes and 600 is thirty
        // seconds.
        untrackAlwaysTicks = getConfig().getInt("trigger-options.always.untrack-ticks", 12000);
        untrackTpsTicks = getConfig().getInt("trigger-options.when-tps-below.untrack-ticks", 600);
        checkFrequency = getConfig().getInt("check-untracked-entities-frequency", 60);
        trackingRange = getConfig().getInt("tracking-range", 25);

        tpsEnabled = getConfig().getBoolean("trigger-options.when-tps-below.enabled", false);
        alwaysEnabled = getConfig().getBoolean("trigger-options.always.enabled", true);
        // TPS threshold for the when-tps-below trigger, which is off by default while the always
        // trigger is on.
        tpsThreshold = getConfig().getDouble("trigger-options.when-tps-below.value", 18.5);
        worlds = getConfig().getStringList("worlds");

        logToConsole = getConfig().getBoolean("log-to-console", true);
        // These flags default to false when absent; among the ignore options, only drops, item
        // frames, armor stands and villagers default to true.
        disableTickUntracked = getConfig().getBoolean("disable-tick-for-untracked-entities", false);
        disableAi = getConfig().getBoolean("disable-ai-for-untracked-entities", false);
        ignoreTamed = getConfig().getBoolean("ignore.tamed", false);
        ignoreCustomNamed = getConfig().getBoolean("ignore.custom-named", false);
        ignoreInvulnerable = getConfig().getBoolean("ignore.invulnerable", false);
        ignoreDrops = getConfig().getBoolean("ignore.drops", true);
        ignoreItemFrames = getConfig().getBoolean("ignore.itemframes", true);
        ignoreArmorStands = getConfig().getBoolean("ignore.armorstands", true);
        ignoreVillagers = getConfig().getBoolean("ignore.villagers", true);
        ignoreLeashed = getConfig().getBoolean("ignore.leashed", false);
        logDetailed = getConfig().getBoolean("log-detailed", false);

        logTps = getConfig().getBoolean("log-tps.enabled", true);
        // The default of 1200 ticks is one minute at 20 TPS between TPS log lines.
        logTpsInterval = getConfig().getInt("log-tps.interval", 1200);
        // Only the exact spellings ALL or all select every world; All or any other mixed case does
        // not.
        allWorlds = worlds.contains("ALL") || worlds.contains("all");
    }

    @Override
    public void init()
    {
    }

    public static int getUntrackAlwaysTicks()
    {
        return untrackAlwaysTicks;
    }

    public static int getUntrackTpsTicks()
    {
        return untrackTpsTicks;
    }

    public static int getCheckFrequency()
    {
        return checkFrequency;
    }

    public static boolean isTpsEnabled()
    {
        return tpsEnabled;
    }

    public static boolean isAlwaysEnabled()
    {
        return alwaysEnabled;
    }

    public static double getTpsThreshold()
    {
        return tpsThreshold;
    }

    public static boolean isAllWorlds()
    {
        return allWorlds;
    }

    /**
     * Returns the cached list object itself, not a copy.
     */
    public static List<String> getWorlds()
    {
        return worlds;
    }

    /**
     * Exact, case-sensitive match that ignores allWorlds: with worlds set to [ALL], a world named
     * world returns false.
     */
    public static boolean isWorldListed(String worldName)
    {
        return worlds.contains(worldName);
    }

    public static int getTrackingRange()
    {
        return trackingRange;
    }

    public static boolean isLogToConsole()
    {
        return logToConsole;
    }

    public static boolean isDisableTickUntracked()
    {
        return disableTickUntracked;
    }

    /** Read by the 1.14 and 1.15 optimizer only. */
    public static boolean isDisableAi()
    {
        return disableAi;
    }

    public static boolean isIgnoreTamed()
    {
        return ignoreTamed;
    }

    public static boolean isIgnoreCustomNamed()
    {
        return ignoreCustomNamed;
    }

    public static boolean isIgnoreInvulnerable()
    {
        return ignoreInvulnerable;
    }

    public static boolean isIgnoreDrops()
    {
        return ignoreDrops;
    }

    public static boolean isIgnoreItemFrames()
    {
        return ignoreItemFrames;
    }

    public static boolean isIgnoreArmorStands()
    {
        return ignoreArmorStands;
    }

    public static boolean isIgnoreVillagers()
    {
        return ignoreVillagers;
    }

    public static boolean isIgnoreLeashed()
    {
        return ignoreLeashed;
    }

    public static boolean isLogDetailed()
    {
        return logDetailed;
    }

    public static boolean isLogTps()
    {
        return logTps;
    }

    public static int getLogTpsInterval()
    {
        return logTpsInterval;
    }
}
