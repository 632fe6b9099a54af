/*
 * Starts the booster. It loads the entity settings, gets an INms from SupportFactory, initializes
 * it only when tick disabling is on, registers it, and can schedule a repeating TPS log line.
 */
package dev.lone.serverbooster.core;

import dev.lone.serverbooster.config.EntityOptimizeConfig;
import dev.lone.serverbooster.entities_tracking.nms.INms;
import dev.lone.serverbooster.support.SupportFactory;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class BoosterBootstrap {
   public static Plugin plugin;
   public static INms config;

   public BoosterBootstrap(Plugin plugin) {
      BoosterBootstrap.plugin = plugin;
   }

   /**
    * Settings must load first, because isDisableTick and isLogTps read statics that afterLoad
    * fills.
    */
   public void start() {
      EntityOptimizeConfig.getInstance().load(plugin);
      config = SupportFactory.create(plugin);
      if (EntityOptimizeConfig.isDisableTick()) {
         config.initialize();
      }

      config.register(plugin);
      if (EntityOptimizeConfig.isLogTps()) {
         // Asynchronous task, first run after 1 tick, then every log-tps.interval ticks (1200 if
         // unset).
         Bukkit.getServer()
            .getScheduler()
            .runTaskTimerAsynchronously(plugin, () -> plugin.getLogger().info("TPS: " + config.getTps()), 1L, (long)EntityOptimizeConfig.getLogTpsInterval());
      }
   }
}
