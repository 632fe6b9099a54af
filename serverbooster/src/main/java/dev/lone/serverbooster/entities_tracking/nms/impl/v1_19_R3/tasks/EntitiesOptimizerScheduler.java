/*
 * Decides which entities stop being tracked and ticked. Two instances run on timers, one gated by
 * server TPS and one by the always setting. They share the static optimizing flag, which the
 * process and the restore task also read so they stay idle while queues are being filled.
 * optimizeWorld scans a world's entities, leaves alone those within tracking range of a player or
 * matching an exclusion, and queues the rest into the process's cache without changing them
 * itself. The getEntitiesNear helpers turn a location and half-sizes into a box and return the NMS
 * entities inside it.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_19_R3.tasks;

import com.google.common.base.Predicates;
import com.google.common.collect.Lists;

import dev.lone.serverbooster.main.Config;
import dev.lone.serverbooster.main.ReflectionUtils;
import dev.lone.serverbooster.main.PluginUtils;
import dev.lone.serverbooster.main.OptimizerMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ChunkProviderServer;
import net.minecraft.server.level.PlayerChunkMap;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.phys.AxisAlignedBB;

import org.apache.commons.lang.Validate;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_19_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftEntity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.BoundingBox;

public class EntitiesOptimizerScheduler extends BukkitRunnable
{
    private static boolean optimizing = false;
    private OptimizerMode mode;

    public EntitiesOptimizerScheduler(OptimizerMode mode)
    {
        this.mode = mode;
    }

    @Override
    public void run()
    {
        if (isOptimizing())
            return;

        if (mode == OptimizerMode.TPS)
        {
            // With the TPS setting on, a pass goes ahead only when recent TPS is at or below the
            // threshold. For example, with threshold 18, a TPS of 19.5 returns early and 17.0 goes
            // on to optimize.
            if (Config.isTpsEnabled() && net.minecraft.server.MinecraftServer
                    .getServer().recentTps[0] > Config.getTpsThreshold())
                return;
        }
        else if (mode == OptimizerMode.ALWAYS)
        {
            if (!Config.isAlwaysEnabled())
                return;
        }
        if (Config.isLogToConsole())
            PluginUtils.sendConsole("TPS: " + net.minecraft.server.MinecraftServer.getServer().recentTps[0]);
        // Cleared even when optimizeWorld throws, so later passes are not skipped.
        optimizing = true;
        try
        {
            for (String worldName : Config.getWorlds())
            {
                optimizeWorld(worldName);
            }
        }
        finally
        {
            optimizing = false;
        }
    }

    public static int optimizeWorld(String worldName)
    {
        org.bukkit.World world = Bukkit.getWorld(worldName);
        if (world == null)
            return 0;
        CraftWorld craftWorld = ((CraftWorld) world);
        // Fetched once, so every entity below is compared against the same c() result.
        ChunkProviderServer cachedPlayerChunkMap = craftWorld.getHandle().k();

        int count = 0;
        try
        {
            // Nearby entities are gathered first so each entity can be checked against all players
            // at once. An entity near two players appears twice, which does not change the
            // contains check.
            List<net.minecraft.world.entity.Entity> awakeEntities = new ArrayList<>();
            for (Player player : world.getPlayers())
            {
                // The tracking range is used as the half-size on every axis, e.g. a range of 48
                // checks a 96-block cube centred on the player.
                awakeEntities.addAll(getEntitiesNear(craftWorld, player.getLocation(), Config.getTrackingRange(),
                        Config.getTrackingRange(), Config.getTrackingRange()));
            }

            for (org.bukkit.entity.Entity bukkitEntity : craftWorld.getEntities())
            {
                net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) bukkitEntity).getHandle();
                if (!nmsEntity.valid)
                    continue;

                // An entity whose H field is not the very object that c() returns is skipped; this
                // is an identity comparison, not equals.
                if (nmsEntity.H != cachedPlayerChunkMap.c())
                    continue;

                // contains scans the whole list, so this costs one pass over all nearby entities
                // for each entity.
                if (awakeEntities.contains(nmsEntity))
                    continue;

                if (PluginUtils.isExcludedType(bukkitEntity))
                    continue;

                // Each ignore setting exempts one entity type, compared by identity with ae().
                if (Config.isIgnoreDrops() && nmsEntity.ae() == EntityTypes.ad)
                    continue;
                if (Config.isIgnoreItemFrames() && nmsEntity.ae() == EntityTypes.af)
                    continue;
                if (Config.isIgnoreArmorStands() && nmsEntity.ae() == EntityTypes.d)
                    continue;
                if (Config.isIgnoreVillagers() && nmsEntity.ae() == EntityTypes.bf)
                    continue;

                if (Config.isIgnoreCustomNamed() && nmsEntity.ab() != null)
                    continue;

                if (Config.isIgnoreInvulnerable() && nmsEntity.cm())
                    continue;

                // Entities for which isEntityTrackingAllowed returns true are exempt and stay
                // tracked.
                if (PluginUtils.isEntityTrackingAllowed(bukkitEntity))
                    continue;

                if (bukkitEntity.hasMetadata("NPC"))
                    continue;

                if (bukkitEntity.hasMetadata("MyPet"))
                    continue;

                // The entity is only queued here; tracking is removed when the process runs
                // disableTracking. count still grows if the world has no cache and the queue call
                // did nothing.
                EntitiesOptimizerProcess.getInstance().queueTrackingDisable(nmsEntity, worldName);

                count++;

                // Ticking is queued only together with untracking, and only when the disable-tick
                // setting is on.
                if (Config.isDisableTickUntracked())
                {
                    EntitiesOptimizerProcess.getInstance().queueTickingDisable(nmsEntity.af(), worldName);
                }

                if (Config.isLogDetailed())
                {
                    PluginUtils.sendConsole("Scheduled optimization: " + nmsEntity.getBukkitEntity().getType().name() + " "
                            + nmsEntity.getBukkitEntity().getLocation());
                }
            }
        }
        catch (IllegalArgumentException e)
        {
            // An IllegalArgumentException ends the scan of this world. Entities already queued
            // stay queued, and count includes them.
            e.printStackTrace();
        }
        return count;
    }

    public static boolean isOptimizing()
    {
        return optimizing;
    }

    public static Field trackerField;

    static
    {
        try
        {
            trackerField = ReflectionUtils.getAccessibleField(PlayerChunkMap.EntityTracker.class, "c");
        }
        catch (NoSuchFieldException | SecurityException | IllegalArgumentException e)
        {
            e.printStackTrace();
        }
    }

    public static Collection getEntitiesNear(CraftWorld craftWorld, Location loc, double xzRadius, double yRadius,
            double zRadius)
    {
        return getEntitiesNearFiltered(craftWorld, loc, xzRadius, yRadius, zRadius, null);
    }

    public static Collection getEntitiesNearFiltered(CraftWorld craftWorld, Location loc, double xzRadius,
            double yRadius, double zRadius, Predicate filter)
    {
        // A location in another world gives an empty list, so no entity counts as near that
        // player.
        if (!isSameWorld(craftWorld, loc.getWorld()))
            return Lists.newArrayList();

        return getEntitiesInFiltered(craftWorld, BoundingBox.of(loc, xzRadius, yRadius, zRadius), filter);
    }

    public static Collection getEntitiesIn(CraftWorld craftWorld, BoundingBox boundingBox)
    {
        return getEntitiesInFiltered(craftWorld, boundingBox, null);
    }

    public static Collection getEntitiesInFiltered(CraftWorld craftWorld, BoundingBox boundingBox, Predicate filter)
    {
        // Validate throws IllegalArgumentException on a null box, the exception that optimizeWorld
        // catches.
        Validate.notNull(boundingBox, "Bounding box is null!");
        AxisAlignedBB bb = new AxisAlignedBB(boundingBox.getMinX(), boundingBox.getMinY(), boundingBox.getMinZ(),
                boundingBox.getMaxX(), boundingBox.getMaxY(), boundingBox.getMaxZ());
        // The world handle's a method is queried with a null entity and an accept-all predicate,
        // so filtering happens only in the loop below, on the Bukkit wrappers.
        List nmsList = craftWorld.getHandle().a((net.minecraft.world.entity.Entity) null, bb, Predicates.alwaysTrue());

        List ret = new ArrayList(nmsList.size());

        Iterator it = nmsList.iterator();
        // Keep only the entities accepted by the filter
        while (it.hasNext())
        {
            net.minecraft.world.entity.Entity nmsEntity = (net.minecraft.world.entity.Entity) it.next();
            CraftEntity entity = nmsEntity.getBukkitEntity();
            if (filter == null || filter.test(entity))
            {
                // The NMS entity is returned, not its Bukkit wrapper, and callers cast it back to
                // the net.minecraft Entity.
                ret.add(nmsEntity);
            }
        }

        return ret;
    }

    public static boolean isSameWorld(CraftWorld craftWorld, Object other)
    {
        if (other == null)
            return false;
        // Only an object of exactly the same runtime class can match; anything else returns false.
        if (craftWorld.getClass() != other.getClass())
            return false;

        CraftWorld otherWorld = (CraftWorld) other;
        return getWorldUid(craftWorld) == otherWorld.getUID();
    }

    public static UUID getWorldUid(CraftWorld craftWorld)
    {
        return craftWorld.getUID();
    }

}
