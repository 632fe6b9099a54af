/*
 * Decides which entities to optimize and queues them in EntitiesOptimizerProcess, and provides the
 * bounding-box entity lookups the restore task also uses. Each scheduler instance runs in TPS or
 * ALWAYS mode. A run that passes its mode check sets the static optimizing flag, passes every
 * configured world through optimizeWorld, and clears the flag in a finally block. The process and
 * the restore task skip their runs while the flag is set. optimizeWorld only queues work; tracking
 * and ticking change later in the process, or right away in NMSHandler.optimizeNow.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_17_R1.tasks;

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
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.phys.AxisAlignedBB;

import org.apache.commons.lang.Validate;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_17_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftEntity;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.BoundingBox;

public class EntitiesOptimizerScheduler extends BukkitRunnable
{
    /**
     * Static, so both scheduler instances share it and the other tasks read it; a run that finds
     * it set returns at once.
     */
    private static boolean optimizing = false;
    private OptimizerMode mode;

    public EntitiesOptimizerScheduler(OptimizerMode mode)
    {
        this.mode = mode;
    }

    @Override
    public void run()
    {
        if (isOptimizing()) return;
        if (mode == OptimizerMode.TPS)
        {
            // With the TPS check on and a threshold of 18, a recentTps[0] of 19.5 skips the run
            // and 17.0 proceeds; with the check off, every run proceeds.
            if (Config.isTpsEnabled() && MinecraftServer.getServer().recentTps[0] > Config.getTpsThreshold())
                return;
        }
        else if (mode == OptimizerMode.ALWAYS && !Config.isAlwaysEnabled())
        {
            return;
        }

        if (Config.isLogToConsole())
            PluginUtils.sendConsole("TPS: " + MinecraftServer.getServer().recentTps[0]);

        // Cleared even when optimizeWorld throws, so later runs and restores are not skipped.
        optimizing = true;
        try
        {
            for (String w : Config.getWorlds())
                optimizeWorld(w);
        }
        finally
        {
            optimizing = false;
        }
    }

    /**
     * Queues each entity that passes every filter and returns how many were queued for tracking
     * disable; an unloaded world gives 0.
     */
    public static int optimizeWorld(String worldName)
    {
        World world = Bukkit.getWorld(worldName);
        if (world == null) return 0;
        CraftWorld cWorld = (CraftWorld) world;
        ChunkProviderServer cps = cWorld.getHandle().getChunkProvider();
        int optimized = 0;
        try
        {
            // Entities near any player are never optimized
            List<net.minecraft.world.entity.Entity> nearbyEntities = new ArrayList<>();
            for (Player player : world.getPlayers())
            {
                // BoundingBox.of treats the range as a half-size on each axis, so a range of 48
                // covers a 96-block box centred on the player.
                nearbyEntities.addAll(getEntitiesNear(cWorld, player.getLocation(), Config.getTrackingRange(), Config.getTrackingRange(), Config.getTrackingRange()));
            }

            //loop entities
            for (org.bukkit.entity.Entity bukkitEntity : cWorld.getEntities())
            {
                net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) bukkitEntity).getHandle();

                //Entity already removed or just taken from another world
                if (!nmsEntity.valid || nmsEntity.t != cps.getWorld()) continue;
                if (nearbyEntities.contains(nmsEntity)) continue;
                // Entities PluginUtils allows to be tracked are never optimized.
                if (PluginUtils.isEntityTrackingAllowed(bukkitEntity)) continue;

                // Each enabled ignore option exempts entities of the EntityTypes constant it is
                // paired with, or entities that have a custom name or are invulnerable.
                if (Config.isIgnoreDrops() && nmsEntity.getEntityType() == EntityTypes.Q) continue;
                if (Config.isIgnoreItemFrames() && nmsEntity.getEntityType() == EntityTypes.R) continue;
                if (Config.isIgnoreArmorStands() && nmsEntity.getEntityType() == EntityTypes.c) continue;
                if (Config.isIgnoreVillagers() && nmsEntity.getEntityType() == EntityTypes.aV) continue;
                if (Config.isIgnoreCustomNamed() && nmsEntity.getCustomName() != null) continue;
                if (Config.isIgnoreInvulnerable() && nmsEntity.isInvulnerable()) continue;
                if (PluginUtils.isExcludedType(bukkitEntity)) continue;

                //NPC plugin support
                if (bukkitEntity.hasMetadata("NPC"))
                    continue;
                //MyPet plugin support
                if (bukkitEntity.hasMetadata("MyPet"))
                    continue;

                // Tracking disable is queued for every entity that reaches this point, and only
                // these are counted. Ticking disable is added only when isDisableTickUntracked is
                // on.
                EntitiesOptimizerProcess.getInstance().scheduleTrackingDisable(nmsEntity, worldName);
                optimized++;

                if (Config.isDisableTickUntracked())
                    EntitiesOptimizerProcess.getInstance().scheduleTickingDisable(nmsEntity.getId(), worldName);

                if (Config.isLogDetailed())
                    PluginUtils.sendConsole("Scheduled optimization: " + nmsEntity.getBukkitEntity().getType().name() + " " + nmsEntity.getBukkitEntity().getLocation());
            }
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        return optimized;
    }

    public static boolean isOptimizing()
    {
        return optimizing;
    }






    public static Field trackerEntityField;

    static
    {
        try
        {
            // Resolved once at class load; a failed lookup is printed and leaves the field null.
            trackerEntityField = ReflectionUtils.getAccessibleField(PlayerChunkMap.EntityTracker.class, "c");
        }
        catch (NoSuchFieldException | SecurityException | IllegalArgumentException e)
        {
            e.printStackTrace();
        }
    }






    static public Collection<net.minecraft.world.entity.Entity> getEntitiesNear(CraftWorld cw, Location loc, double xRadius, double yRadius, double zRadius)
    {
        // Passes a null filter, so every entity in the box is returned.
        return getEntitiesNear(cw, loc, xRadius, yRadius, zRadius, null);
    }


    /**
     * @see Entity#getNearbyEntities(double, double, double)
     */
    static public Collection<net.minecraft.world.entity.Entity> getEntitiesNear(CraftWorld cw, Location loc, double xRadius, double yRadius, double zRadius, Predicate<org.bukkit.entity.Entity> filter)
    {
        // Returns an empty list when loc belongs to a different world or to no world.
        if (!isSameWorld(cw, loc.getWorld())) return Lists.newArrayList();
        BoundingBox aabb = BoundingBox.of(loc, xRadius, yRadius, zRadius);
        return getEntitiesIn(cw, aabb, filter);
    }

    static public Collection<net.minecraft.world.entity.Entity> getEntitiesIn(CraftWorld cw, BoundingBox bb)
    {
        return getEntitiesIn(cw, bb, null);
    }

    static public Collection<net.minecraft.world.entity.Entity> getEntitiesIn(CraftWorld cw, BoundingBox bb, Predicate<org.bukkit.entity.Entity> filter)
    {
        Validate.notNull(bb, "Bounding box is null!");
        AxisAlignedBB aabb = new AxisAlignedBB(bb.getMinX(), bb.getMinY(), bb.getMinZ(), bb.getMaxX(), bb.getMaxY(), bb.getMaxZ());
        // Queries the native world with no excluded entity and an always-true predicate; filtering
        // happens afterwards against each entity's Bukkit wrapper.
        List<net.minecraft.world.entity.Entity> list = cw.getHandle().getEntities((net.minecraft.world.entity.Entity) null, aabb, Predicates.alwaysTrue());
        List<net.minecraft.world.entity.Entity> filtered = new ArrayList<>(list.size());
        for (net.minecraft.world.entity.Entity e : list)
        {
            org.bukkit.entity.Entity bukkitEntity = e.getBukkitEntity();

            // A null filter keeps every entity.
            if (filter != null && !filter.test(bukkitEntity))
                continue;

            filtered.add(e);
        }
        return filtered;
    }


    static public boolean isSameWorld(CraftWorld cw, Object other)
    {

        // A null world, or one of a different runtime class than cw, is never the same world;
        // otherwise the UIDs decide.
        if (other == null)
        {
            return false;
        }
        if (cw.getClass() != other.getClass())
        {
            return false;
        }

        final CraftWorld otherWorld = (CraftWorld) other;

        if (getWorldUid(cw) == otherWorld.getUID())
        {
            return true;
        }

        return false;
    }


    static public UUID getWorldUid(CraftWorld cw)
    {
        return cw.getUID();
    }
}
