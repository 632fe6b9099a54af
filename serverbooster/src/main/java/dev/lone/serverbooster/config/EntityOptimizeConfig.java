/*
 * Keeps the entity-optimization settings from config_optimize_entities.yml in static fields. A
 * single, lazily created instance goes through the inherited load path. That path calls afterLoad,
 * which copies each YAML value, or its fallback, into the statics. The static getters then serve
 * those values anywhere without touching the instance. Before load has run, getters return zero,
 * false, null or the field initializers below.
 */
package dev.lone.serverbooster.config;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;

public final class EntityOptimizeConfig extends ResourceConfig {
   private static EntityOptimizeConfig instance;
   private static int alwaysUntrackTicks;
   private static int tpsUntrackTicks;
   private static int checkFrequency;
   private static int trackingRange;
   private static double tpsThreshold;
   private static boolean tpsEnabled;
   private static boolean alwaysEnabled;
   /**
    * These four start as true, but afterLoad overwrites them. For logDetailed, disableTick and
    * disableAi the file fallback is false, so true is seen only before the first load.
    */
   private static boolean logToConsole = true;
   private static boolean logDetailed = true;
   private static boolean disableTick = true;
   private static boolean disableAi = true;
   /**
    * Raw list, replaced by afterLoad with the string list read from the worlds key.
    */
   private static List worlds = new ArrayList();
   private static boolean ignoreTamed;
   private static boolean ignoreCustomNamed;
   private static boolean ignoreInvulnerable;
   private static boolean ignoreDrops;
   private static boolean ignoreItemFrames;
   private static boolean ignoreLeashed;
   private static boolean logTps;
   private static int logTpsInterval;

   private EntityOptimizeConfig() {
      super("config_optimize_entities.yml");
   }

   @Override
   public void afterLoad(boolean isFirstRun) {
      // The second argument of each read is the value used when the key is absent. For example, a
      // file without trigger-options.always.untrack-ticks gives 12000.
      alwaysUntrackTicks = this.getConfig().getInt("trigger-options.always.untrack-ticks", 12000);
      tpsUntrackTicks = this.getConfig().getInt("trigger-options.when-tps-below.untrack-ticks", 600);
      checkFrequency = this.getConfig().getInt("check-untracked-entities-frequency", 60);
      trackingRange = this.getConfig().getInt("tracking-range", 25);
      tpsEnabled = this.getConfig().getBoolean("trigger-options.when-tps-below.enabled", false);
      alwaysEnabled = this.getConfig().getBoolean("trigger-options.always.enabled", true);
      // When the key is missing the threshold is 18.5. It is stored as a double so fractional
      // values survive.
      tpsThreshold = this.getConfig().getDouble("trigger-options.when-tps-below.value", 18.5D);
      worlds = this.getConfig().getStringList("worlds");
      logToConsole = this.getConfig().getBoolean("log-to-console", true);
      disableTick = this.getConfig().getBoolean("disable-tick-for-untracked-entities", false);
      disableAi = this.getConfig().getBoolean("disable-ai-for-untracked-entities", false);
      ignoreTamed = this.getConfig().getBoolean("ignore.tamed", false);
      ignoreCustomNamed = this.getConfig().getBoolean("ignore.custom-named", false);
      ignoreInvulnerable = this.getConfig().getBoolean("ignore.invulnerable", false);
      // Of the six ignore flags only drops and itemframes fall back to true; the rest fall back to
      // false.
      ignoreDrops = this.getConfig().getBoolean("ignore.drops", true);
      ignoreItemFrames = this.getConfig().getBoolean("ignore.itemframes", true);
      ignoreLeashed = this.getConfig().getBoolean("ignore.leashed", false);
      logDetailed = this.getConfig().getBoolean("log-detailed", false);
      logTps = this.getConfig().getBoolean("log-tps.enabled", true);
      logTpsInterval = this.getConfig().getInt("log-tps.interval", 1200);
   }

   /**
    * Calling this creates the instance if needed but does not load it, so the result is null until
    * load has run.
    */
   public static FileConfiguration settingsConfig() {
      return getInstance().config;
   }

   /**
    * Lazy singleton with no locking. The private constructor makes this the only way to get an
    * instance, and creating it does not read the file.
    */
   public static EntityOptimizeConfig getInstance() {
      if (instance == null) {
         instance = new EntityOptimizeConfig();
      }

      return instance;
   }

   /**
    * Left empty; load calls it right after afterLoad, so nothing extra happens at that point.
    */
   @Override
   public void setup() {
   }

   public static int getAlwaysUntrackTicks() {
      return alwaysUntrackTicks;
   }

   public static int getTpsUntrackTicks() {
      return tpsUntrackTicks;
   }

   public static int getCheckFrequency() {
      return checkFrequency;
   }

   public static boolean isTpsEnabled() {
      return tpsEnabled;
   }

   public static boolean isAlwaysEnabled() {
      return alwaysEnabled;
   }

   public static double getTpsThreshold() {
      return tpsThreshold;
   }

   public static List getWorlds() {
      return worlds;
   }

   public static int getTrackingRange() {
      return trackingRange;
   }

   public static boolean isLogToConsole() {
      return logToConsole;
   }

   public static boolean isDisableTick() {
      return disableTick;
   }

   public static boolean isDisableAi() {
      return disableAi;
   }

   public static boolean isIgnoreTamed() {
      return ignoreTamed;
   }

   public static boolean isIgnoreCustomNamed() {
      return ignoreCustomNamed;
   }

   public static boolean isIgnoreInvulnerable() {
      return ignoreInvulnerable;
   }

   public static boolean isIgnoreDrops() {
      return ignoreDrops;
   }

   public static boolean isIgnoreItemFrames() {
      return ignoreItemFrames;
   }

   public static boolean isIgnoreLeashed() {
      return ignoreLeashed;
   }

   public static boolean isLogDetailed() {
      return logDetailed;
   }

   public static boolean isLogTps() {
      return logTps;
   }

   public static int getLogTpsInterval() {
      return logTpsInterval;
   }
}
