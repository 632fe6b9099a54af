/*
 * Finds entities that no player is near and queues them in EntitiesOptimizerProcess for untracking
 * and, optionally, for ticking to stop. Each scheduled run checks its mode's gate, sets the shared
 * static running flag and calls optimizeWorld for every configured world. The process and
 * RestoreEntitiesTask skip their passes while that flag is set. The getNearbyEntities overloads
 * build a box around a location and return NMS entity handles, which both the scan and
 * RestoreEntitiesTask rely on.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_20_R2.tasks;

import com.google.common.base.Predicates;
import com.google.common.collect.Lists;

import dev.lone.serverbooster.main.Config;
import dev.lone.serverbooster.main.ReflectionUtils;
import dev.lone.serverbooster.main.PluginUtils;
import dev.lone.serverbooster.main.OptimizerMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkProviderServer;
import net.minecraft.server.level.PlayerChunkMap;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.phys.AxisAlignedBB;

import org.apache.commons.lang.Validate;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_20_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R2.entity.CraftEntity;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.BoundingBox;

public class EntitiesOptimizerScheduler extends BukkitRunnable
{
    /**
     * Shared by every instance, and set only around run's scans, not around optimizeWorld calls
     * made from elsewhere.
     */
    private static boolean running = false;
    private OptimizerMode mode;

    public static Field entityTrackerField;

    static {
        try {
            // Looked up once at class load; it stays null when the lookup throws.
            entityTrackerField = ReflectionUtils.getAccessibleField(PlayerChunkMap.EntityTracker.class, "c");
        } catch (NoSuchFieldException | SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public EntitiesOptimizerScheduler(OptimizerMode mode)
    {
        this.mode = mode;
    }

    public void run()
    {
        if (isRunning()) {
            return;
        }
        // TPS mode scans only when TPS checking is off or the first recentTps value is at or below
        // the threshold. With a threshold of 18, a value of 19.5 skips the scan and 17 runs it.
        if (mode == OptimizerMode.TPS) {
            if (Config.isTpsEnabled() && MinecraftServer.getServer().recentTps[0] > Config.getTpsThreshold()) {
                return;
            }
        } else if (mode == OptimizerMode.ALWAYS) {
            // ALWAYS mode runs only while enabled in config; any other mode scans without a gate.
            if (!Config.isAlwaysEnabled()) {
                return;
            }
        }
        if (Config.isLogToConsole()) {
            PluginUtils.sendConsole("TPS: " + MinecraftServer.getServer().recentTps[0]);
        }
        // Cleared even when a scan throws, so later scans and restores are not blocked.
        running = true;
        try
        {
            for (String worldName : Config.getWorlds()) {
                optimizeWorld(worldName);
            }
        }
        finally
        {
            running = false;
        }
    }

    public static int optimizeWorld(String worldName)
    {
        org.bukkit.World world = Bukkit.getWorld(worldName);
        if (world == null) {
            return 0;
        }
        CraftWorld craftWorld = (CraftWorld) world;
        ChunkProviderServer chunkProvider = craftWorld.getHandle().k();
        int optimized = 0;

        // An IllegalArgumentException ends this world's scan, but entities already queued stay
        // queued and the count so far is returned.
        try {
            // Entities near two players are added twice, which the contains check below tolerates.
            List nearby = new ArrayList();
            for (org.bukkit.entity.Player bukkitPlayer : world.getPlayers()) {
                nearby.addAll(getNearbyEntities(craftWorld, bukkitPlayer.getLocation(), Config.getTrackingRange(), Config.getTrackingRange(), Config.getTrackingRange()));
            }

            for (org.bukkit.entity.Entity bukkitEntity : craftWorld.getEntities()) {
                Entity entity = ((CraftEntity) bukkitEntity).getHandle();
                if (!entity.valid || entity.dL() != chunkProvider.c()) {
                    continue;
                }

                // Compares NMS handles, the element type that getNearbyEntities returns.
                if (nearby.contains(entity)) {
                    continue;
                }
                if (PluginUtils.isExcludedType(bukkitEntity)) {
                    continue;
                }
                // Each ignore option from Config gates one exclusion, and the checks are tried in
                // order until one applies. The type checks compare ag() with fixed EntityTypes
                // constants. Entities allowed by PluginUtils.isEntityTrackingAllowed, or carrying
                // "NPC" or "MyPet" metadata, are always kept.
                if (Config.isIgnoreDrops() && entity.ag() == EntityTypes.ad) {
                    continue;
                } else if (Config.isIgnoreItemFrames() && entity.ag() == EntityTypes.af) {
                    continue;
                } else if (Config.isIgnoreArmorStands() && entity.ag() == EntityTypes.d) {
                    continue;
                } else if (Config.isIgnoreVillagers() && entity.ag() == EntityTypes.bf) {
                    continue;
                } else if (Config.isIgnoreCustomNamed() && entity.ad() != null) {
                    continue;
                } else if (Config.isIgnoreInvulnerable() && entity.cq()) {
                    continue;
                } else if (PluginUtils.isEntityTrackingAllowed(bukkitEntity)) {
                    continue;
                } else if (bukkitEntity.hasMetadata("NPC")) {
                    continue;
                } else if (bukkitEntity.hasMetadata("MyPet")) {
                    continue;
                }
                // Each entity left is queued for untracking and counted; ticking is queued under
                // the same ah() key only when isDisableTickUntracked is on.
                EntitiesOptimizerProcess.getInstance().disableTracking(entity, worldName);
                optimized++;
                if (Config.isDisableTickUntracked()) {
                    EntitiesOptimizerProcess.getInstance().disableTicking(entity.ah(), worldName);
                }
                if (Config.isLogDetailed()) {
                    PluginUtils.sendConsole("Scheduled optimization: " + entity.getBukkitEntity().getType().name() + " " + entity.getBukkitEntity().getLocation());
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return optimized;
    }

    public static boolean isRunning()
    {
        return running;
    }

    /**
     * Passes the range as the half-size on each axis through BoundingBox.of; for example, a range
     * of 48 around x=100 covers x from 52 to 148.
     */
    public static Collection getNearbyEntities(CraftWorld world, Location location, double sizeX, double sizeY, double sizeZ)
    {
        return getNearbyEntities(world, location, sizeX, sizeY, sizeZ, (Predicate) null);
    }

    public static Collection getNearbyEntities(CraftWorld world, Location location, double sizeX, double sizeY, double sizeZ, Predicate predicate) {
        // A location in another world yields an empty list rather than an error.
        if (!isSameWorld(world, location.getWorld())) {
            return Lists.newArrayList();
        } else {
            return getNearbyEntities(world, BoundingBox.of(location, sizeX, sizeY, sizeZ), predicate);
        }
    }

    public static Collection getNearbyEntities(CraftWorld world, BoundingBox box)
    {
        return getNearbyEntities(world, box, (Predicate) null);
    }

    public static Collection getNearbyEntities(CraftWorld world, BoundingBox box, Predicate predicate)
    {
        Validate.notNull(box, "Bounding box is null!");
        // Bukkit bounds are copied into the server's AxisAlignedBB before the world handle's a is
        // called with a null entity and an always-true filter.
        AxisAlignedBB aabb = new AxisAlignedBB(box.getMinX(), box.getMinY(), box.getMinZ(), box.getMaxX(), box.getMaxY(), box.getMaxZ());
        List entityList = world.getHandle().a((Entity) null, aabb, Predicates.alwaysTrue());
        List bukkitEntityList = new java.util.ArrayList(entityList.size());
        for (Object o : entityList) {
            Entity entity = (Entity) o;
            {
                CraftEntity craftEntity = entity.getBukkitEntity();
                // The predicate tests the Bukkit wrapper, yet the NMS handle is what gets added,
                // so callers receive NMS entities; a null predicate keeps them all.
                if (predicate != null && !predicate.test(craftEntity)) {
                    continue;
                }
                bukkitEntityList.add(entity);
            }
        }
        return bukkitEntityList;
    }

    public static boolean isSameWorld(CraftWorld world, Object o) {
        // Requires a non-null object of exactly the same class as world before comparing UIDs.
        if (o == null) {
            return false;
        } else if (world.getClass() != o.getClass()) {
            return false;
        } else {
            CraftWorld other = (CraftWorld) o;
            return getWorldUid(world) == other.getUID();
        }
    }

    public static UUID getWorldUid(CraftWorld world) {
        return world.getUID();
    }
}
