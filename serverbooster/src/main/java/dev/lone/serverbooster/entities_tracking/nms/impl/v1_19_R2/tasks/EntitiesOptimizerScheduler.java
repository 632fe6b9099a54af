/*
 * Decides which entities to optimize and queues them in `EntitiesOptimizerProcess`. Each instance
 * runs in one mode: TPS passes run only under low TPS, while ALWAYS passes run whenever that mode
 * is enabled. A pass walks every configured world, collects entities near players so they can be
 * skipped, filters the rest by validity, type and config rules, and queues tracking, and
 * optionally ticking, to be disabled. The static `running` flag is shared by all instances and
 * read by the process and restore tasks so they stay out of the way during a pass. It also
 * provides box-based entity lookups that the restore task reuses.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_19_R2.tasks;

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
import org.bukkit.craftbukkit.v1_19_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R2.entity.CraftEntity;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.BoundingBox;

public class EntitiesOptimizerScheduler extends BukkitRunnable
{
    private OptimizerMode mode;
    public static Field entityField;
    /**
     * The flag is true only while `run` is scheduling, and the `finally` block resets it even if a
     * pass throws.
     */
    private static boolean running;

    static
    {
        running = false;
        try
        {
            entityField = ReflectionUtils
                        .getAccessibleField(PlayerChunkMap.EntityTracker.class, "c");
        }
        catch (NoSuchFieldException | SecurityException | IllegalArgumentException e)
        {
            e.printStackTrace();
        }

    }

    public EntitiesOptimizerScheduler(OptimizerMode mode)
    {
        this.mode = mode;
    }

    public void run()
    {
        if (EntitiesOptimizerScheduler.isRunning())
        {
            return;
        }

        // In TPS mode, a pass is skipped when the TPS check is on and recent TPS is above the
        // threshold. With a threshold of 18, TPS 19.5 skips the pass and TPS 16 lets it run.
        if (mode == OptimizerMode.TPS)
        {
            if (Config.isTpsEnabled() && MinecraftServer
                        .getServer().recentTps[0] > Config.getTpsThreshold())
            {
                return;
            }
        }
        else if (mode == OptimizerMode.ALWAYS)
        {
            if (!Config.isAlwaysEnabled())
            {
                return;
            }
        }

        if (Config.isLogToConsole())
        {
            PluginUtils.sendConsole("TPS: " + MinecraftServer.getServer().recentTps[0]);
        }

        running = true;
        try
        {
            for (String worldName : Config.getWorlds())
            {
                scheduleWorld(worldName);
            }
        }
        finally
        {
            running = false;
        }
    }

    /**
     * Returns how many entities were queued for this world, or 0 if it is not loaded. If an
     * `IllegalArgumentException` is caught, the count reached so far is returned.
     */
    public static int scheduleWorld(String worldName)
    {
        World world = Bukkit.getWorld(worldName);
        if (world == null)
        {
            return 0;
        }

        CraftWorld craftWorld = (CraftWorld) world;
        ChunkProviderServer server = craftWorld.getHandle().k();
        int count = 0;
        try
        {

            //Ignore entities near players
            List<net.minecraft.world.entity.Entity> ignore = new ArrayList();
            for (Player player : world.getPlayers())
            {
                // The tracking range is used as the half-size on every axis, so a range of 48
                // gives a 96-block cube centred on each player.
                ignore.addAll(getNearbyEntities(craftWorld, player.getLocation(), Config.getTrackingRange(),
                            Config.getTrackingRange(), Config.getTrackingRange()));
            }

            //Optimize all entities
            for (Entity entity : craftWorld.getEntities())
            {
                net.minecraft.world.entity.Entity handle = ((CraftEntity) entity).getHandle();
                if (!handle.valid)
                {
                    continue;
                }
                // Entities failing this comparison with the chunk provider are left alone, and
                // `RestoreEntitiesTask` applies the same check.
                if (handle.s != server.c())
                {
                    continue;
                }
                // This is a list lookup, and entities near more than one player appear in the list
                // more than once.
                if (ignore.contains(handle))
                {
                    continue;
                }
                if (PluginUtils.isExcludedType(entity))
                {
                    continue;
                }
                // Each ignore option, when turned on, exempts one entity type from optimization.
                if (Config.isIgnoreDrops() && handle.ag() == EntityTypes.U)
                {
                    continue;
                }
                if (Config.isIgnoreItemFrames() && handle.ag() == EntityTypes.V)
                {
                    continue;
                }
                if (Config.isIgnoreArmorStands() && handle.ag() == EntityTypes.d)
                {
                    continue;
                }
                if (Config.isIgnoreVillagers() && handle.ag() == EntityTypes.ba)
                {
                    continue;
                }
                // With this option on, any handle whose `ac()` is non-null is skipped.
                if (Config.isIgnoreCustomNamed() && handle.ac() != null)
                {
                    continue;
                }
                if (Config.isIgnoreInvulnerable() && handle.cm())
                {
                    continue;
                }
                //Integration check
                if (PluginUtils.isEntityTrackingAllowed(entity))
                {
                    continue;
                }
                //Skip NPCs
                if (entity.hasMetadata("NPC"))
                {
                    continue;
                }
                //Skip MyPet entities
                if (entity.hasMetadata("MyPet"))
                {
                    continue;
                }


                //Schedule entity for removing from tracker
                EntitiesOptimizerProcess.getInstance().scheduleDisableTracking(handle, worldName);
                count++;

                // Ticking is queued as well only when the config option for disabling ticking on
                // untracked entities is on.
                if (Config.isDisableTickUntracked())
                {
                    EntitiesOptimizerProcess.getInstance().scheduleDisableTicking(handle.ah(), worldName);
                }

                if (Config.isLogDetailed())
                {
                    PluginUtils.sendConsole("Scheduled optimization: " + handle.getBukkitEntity()
                                .getType()
                                .name() + " " + handle.getBukkitEntity().getLocation());
                }
            }
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        return count;
    }

    public static boolean isRunning()
    {
        return running;
    }

    public static Collection<net.minecraft.world.entity.Entity> getNearbyEntities(CraftWorld world, Location location, double x, double y, double z)
    {
        return getNearbyEntities(world, location, x, y, z, null);
    }

    public static Collection<net.minecraft.world.entity.Entity> getNearbyEntities(CraftWorld world, Location location, double x, double y, double z, Predicate<Entity> predicate)
    {
        // If the location is in another world, an empty list is returned instead of querying this
        // world.
        if (!isSameWorld(world, location.getWorld()))
        {
            return Lists.newArrayList();
        }
        return getEntitiesInBox(world, BoundingBox.of(location, x, y, z), predicate);
    }

    public static Collection<net.minecraft.world.entity.Entity> getEntitiesInBox(CraftWorld world, BoundingBox bb)
    {
        return getEntitiesInBox(world, bb, null);
    }

    public static Collection<net.minecraft.world.entity.Entity> getEntitiesInBox(CraftWorld world, BoundingBox bb, Predicate<Entity> predicate)
    {
        Validate.notNull(bb, "Bounding box is null!");

        AxisAlignedBB box = new AxisAlignedBB(bb.getMinX(), bb.getMinY(), bb.getMinZ(), bb.getMaxX(), bb.getMaxY(),
                    bb.getMaxZ());

        // The native query excludes no entity and accepts all, so every filter is applied
        // afterwards through the Bukkit predicate. A null predicate keeps everything.
        List<net.minecraft.world.entity.Entity> entityList = world.getHandle()
                .a((net.minecraft.world.entity.Entity) null, box, Predicates.alwaysTrue());
        List<net.minecraft.world.entity.Entity> entities = new ArrayList(entityList.size());

        for (net.minecraft.world.entity.Entity entity : entityList)
        {
            Entity bukkitEntity = entity.getBukkitEntity();

            // Test for this specific entity
            if (predicate != null && !predicate.test(bukkitEntity))
            {
                continue;
            }

            entities.add(entity);
        }

        return entities;
    }

    public static boolean isSameWorld(CraftWorld world, Object o)
    {
        // Null and non-matching classes return false before the cast. Otherwise the result depends
        // on the UID comparison.
        if (o == null)
        {
            return false;
        }
        if (world.getClass() != o.getClass())
        {
            return false;
        }
        CraftWorld other = (CraftWorld) o;

        if (getWorldUid(world) != other.getUID())
        {
            return false;
        }

        return true;
    }

    public static UUID getWorldUid(CraftWorld world)
    {
        return world.getUID();
    }
}
