/*
 * Picks entities to optimize in each configured world and hands them to EntityOptimizerTask. In
 * TPS mode a pass runs only when the first recentTps value is at or below the configured
 * threshold, or when the TPS check is switched off; in ALWAYS mode only when that mode is enabled.
 * A pass reads every entry of the chunk map's trackedEntities, filters out players, ender dragons
 * and the configurable exclusions, and queues each remaining entity for tracking removal and, as
 * configured, ticking and AI removal. The static running flag lets the other tasks skip their work
 * while a pass is in progress.
 */
package dev.lone.serverbooster.tasks;

import dev.lone.serverbooster.main.Config;
import dev.lone.serverbooster.main.PluginUtils;
import dev.lone.serverbooster.main.OptimizerMode;
import dev.lone.serverbooster.main.ReflectionUtils;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.minecraft.server.v1_15_R1.ChunkProviderServer;
import net.minecraft.server.v1_15_R1.Entity;
import net.minecraft.server.v1_15_R1.EntityTypes;
import net.minecraft.server.v1_15_R1.MinecraftServer;
import net.minecraft.server.v1_15_R1.PlayerChunkMap;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_15_R1.CraftWorld;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * This task scans worlds for macro-optimizing
 */
public class EntityScanTask extends BukkitRunnable
{
    /**
     * Static, so it is shared by all EntityScanTask instances, whatever their mode; a task that
     * fires while another pass runs returns at once.
     */
    private static boolean running = false;
    private OptimizerMode mode;
    private static Field trackerField;

    static
    {
        try
        {
            // Read from each tracker entry and cast to Entity; when the lookup fails the field
            // stays null.
            trackerField = ReflectionUtils.getAccessibleField(PlayerChunkMap.EntityTracker.class, "tracker");
        }
        catch (NoSuchFieldException | SecurityException | IllegalArgumentException e)
        {
            e.printStackTrace();
        }
    }

    public EntityScanTask(OptimizerMode mode)
    {
        this.mode = mode;
    }

    @Override
    public void run()
    {
        if (isRunning()) return;

        if (mode == OptimizerMode.TPS)
        {
            if (Config.isTpsEnabled())
            {
                // For example, with a threshold of 18 a reading of 19.5 skips the pass and 17 lets
                // it run.
                if (MinecraftServer.getServer().recentTps[0] > Config.getTpsThreshold()) return;
            }
        }
        else if ((mode == OptimizerMode.ALWAYS) && (!Config.isAlwaysEnabled()))
        {
            return;
        }

        if (Config.isLogToConsole()) PluginUtils.plugin.getLogger().info("TPS: " + MinecraftServer.getServer().recentTps[0]);

        // Set and cleared around the scan, also when scanWorld throws.
        running = true;
        try
        {
            for (String worldName : Config.getWorlds())
            {
                scanWorld(worldName);
            }
        }
        finally
        {
            running = false;
        }
    }

    public static void scanWorld(String worldName)
    {
        if (Bukkit.getWorld(worldName) == null) return;

        Set<Entity> toOptimize = new HashSet<>();
        int optimized = 0;
        ChunkProviderServer chunkProvider = ((CraftWorld) Bukkit.getWorld(worldName)).getHandle().getChunkProvider();
        try
        {
            Iterator iter = chunkProvider.playerChunkMap.trackedEntities.values().iterator();
            while (iter.hasNext())
            {
                PlayerChunkMap.EntityTracker track = (PlayerChunkMap.EntityTracker) iter.next();
                Entity entity = (Entity) trackerField.get(track);

                // An entity passes when it is neither a player nor an ender dragon and no enabled
                // ignore option matches it; an option that is switched off lets every entity
                // through its check, e.g. with ignoreDrops off, dropped items are optimized.
                if ((entity.getEntityType() != EntityTypes.PLAYER) && (entity.getEntityType() != EntityTypes.ENDER_DRAGON) && ((!Config.isIgnoreDrops()) || (entity.getEntityType() != EntityTypes.ITEM)) && ((!Config.isIgnoreItemFrames()) || (entity.getEntityType() != EntityTypes.ITEM_FRAME)) && ((!Config.isIgnoreCustomNamed()) || (entity.getCustomName() == null)) && ((!Config.isIgnoreInvulnerable()) || (!entity.isInvulnerable())))
                {
                    boolean optimize = true;

                    if (optimize)
                    {
                        if (Config.isLogDetailed()) PluginUtils.plugin.getLogger().info("Scheduled optimization: " + entity.getBukkitEntity().getType().name());

                        toOptimize.add(entity);
                        optimized++;
                    }
                }
            }
        }
        catch (IllegalArgumentException | IllegalAccessException e)
        {
            // A reflection failure ends the scan of this world, but the entities collected so far
            // are still queued below.
            e.printStackTrace();
        }

        for (Entity entity : toOptimize)
        {
            // Tracking is always queued for removal, ticking and AI only when their config
            // switches are on; the world must already have an entry in EntityOptimizerTask's
            // worlds map.
            EntityOptimizerTask.getInstance().disableTracking(entity.getId(), worldName);
            if (Config.isDisableTickUntracked()) EntityOptimizerTask.getInstance().disableTicking(entity.getId(), worldName);
            if (Config.isDisableAi()) EntityOptimizerTask.getInstance().disableAi(entity, worldName);
        }
    }

    public static boolean isRunning()
    {
        return running;
    }
}
