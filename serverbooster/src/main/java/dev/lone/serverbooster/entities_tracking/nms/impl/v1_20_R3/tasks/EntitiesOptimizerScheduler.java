/*
 * Picks which entities in each listed world to stop tracking, and optionally ticking, and queues
 * them on EntitiesOptimizerProcess. Each instance runs in one OptimizerMode. A pass first gathers
 * every entity within tracking range of any player, then queues the world's other entities that
 * pass the config exclusions. The static running flag is held for the length of a pass, and the
 * other tasks read it through isRunning to stay out while it is set.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_20_R3.tasks;

import com.google.common.base.Predicates;
import com.google.common.collect.Lists;

import dev.lone.serverbooster.main.Config;
import dev.lone.serverbooster.main.PluginUtils;
import dev.lone.serverbooster.main.OptimizerMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkProviderServer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.phys.AxisAlignedBB;

import org.apache.commons.lang.Validate;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_20_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftEntity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.BoundingBox;

public class EntitiesOptimizerScheduler extends BukkitRunnable
{
    private static boolean running = false;
    private final OptimizerMode mode;

    public EntitiesOptimizerScheduler(OptimizerMode mode)
    {
        this.mode = mode;
    }

    @Override
    public void run()
    {
        if (isRunning()) return;

        if (mode == OptimizerMode.TPS) // TPS_OPTIMIZATION
        {
            // A TPS pass is skipped only when the TPS check is enabled and recent TPS is above the
            // threshold: with threshold 18, a TPS of 19.5 skips the pass and 17.2 runs it.
            if (Config.isTpsEnabled() && MinecraftServer.getServer().recentTps[0] > Config.getTpsThreshold())
                return;
        } else if (mode == OptimizerMode.ALWAYS)
        {
            if (!Config.isAlwaysEnabled()) return;
        }

        if (Config.isLogToConsole())
        {
            PluginUtils.sendConsole("TPS: " + MinecraftServer.getServer().recentTps[0]);
        }

        // Plain static flag; it is only meaningful because every task runs on the main thread.
        running = true;
        try
        {
            for (String worldName : Config.getWorlds())
            {
                optimizeWorld(worldName);
            }
        }
        finally
        {
            // The flag is cleared in finally, so an exception thrown out of a world pass cannot
            // lock the other tasks out.
            running = false;
        }
    }

    public static int optimizeWorld(String worldName)
    {
        World bukkitWorld = Bukkit.getWorld(worldName);
        if (bukkitWorld == null) return 0;

        CraftWorld craftWorld = (CraftWorld) bukkitWorld;
        WorldServer worldServer = craftWorld.getHandle();
        ChunkProviderServer chunkProviderServer = worldServer.l();

        int optimizedEntities = 0;
        try
        {
            List potentialObstructions = new ArrayList<>();
            for (Player player : bukkitWorld.getPlayers())
            {
                // Each player adds the entities in a box that extends the tracking range on every
                // side; a range of 48 gives a 96-block cube. Entities near two players are listed
                // twice, which does not affect the contains check.
                potentialObstructions.addAll(getEntitiesNear(craftWorld, player.getLocation(), Config.getTrackingRange(), Config.getTrackingRange(), Config.getTrackingRange()));
            }

            // Queue the entities that are away from players and not excluded
            for (org.bukkit.entity.Entity e : craftWorld.getEntities())
            {
                Entity entity = ((CraftEntity) e).getHandle();
                if (!entity.valid) continue; // handle invalid

                if (entity.dM() != chunkProviderServer.c()) continue; // different dimension
                // This check works because getEntitiesNear returns server-side entities, the same
                // kind as the handle compared here.
                if (potentialObstructions.contains(entity)) continue; // Skip entities close to a player
                if (PluginUtils.isExcludedType(e)) continue;

                if (Config.isIgnoreDrops() && entity.ai() == EntityTypes.ae) continue;
                if (Config.isIgnoreItemFrames() && entity.ai() == EntityTypes.ag) continue;
                if (Config.isIgnoreArmorStands() && entity.ai() == EntityTypes.d) continue;
                if (Config.isIgnoreVillagers() && entity.ai() == EntityTypes.bg) continue;
                // Filters out entities with a custom name.
                if (Config.isIgnoreCustomNamed() && entity.af() != null) continue;
                if (Config.isIgnoreInvulnerable() && entity.cr()) continue;

                // Skip NPCs and pets handled by other plugins
                if (PluginUtils.isEntityTrackingAllowed(e) || e.hasMetadata("NPC") || e.hasMetadata("MyPet"))
                    continue;

                EntitiesOptimizerProcess.getInstance().optimizeEntity(entity, worldName);
                // The count covers every entity queued for untracking. Tick disabling is an extra,
                // config-controlled step keyed by entity.aj().
                optimizedEntities++;
                if (Config.isDisableTickUntracked())
                    EntitiesOptimizerProcess.getInstance().optimizeEntityById(entity.aj(), worldName);
                if (Config.isLogDetailed())
                {
                    PluginUtils.sendConsole("Scheduled optimization: " + entity.getBukkitEntity().getType().name() + " " + entity.getBukkitEntity().getLocation());
                }
            }
        } catch (IllegalArgumentException e)
        {
            // An IllegalArgumentException ends the scan of this world and returns the count
            // reached so far; entities already queued stay queued.
            e.printStackTrace();
        }
        return optimizedEntities;
    }

    public static boolean isRunning()
    {
        return running;
    }



    public static Collection getEntitiesNear(CraftWorld craftWorld, Location loc, double dx, double dy, double dz)
    {
        return getEntitiesNear(craftWorld, loc, dx, dy, dz, null);
    }

    public static Collection getEntitiesNear(CraftWorld craftWorld, Location loc, double dx, double dy, double dz, Predicate<CraftEntity> predicate)
    {
        if (!isSameWorld(craftWorld, loc.getWorld())) return Lists.newArrayList(); // can't get entities from a different world..
        // BoundingBox.of widens the location by dx, dy and dz on each side, so the box is twice
        // each distance across.
        BoundingBox aabb = BoundingBox.of(loc, dx, dy, dz);
        return getEntitiesInBox(craftWorld, aabb, predicate);
    }

    public static Collection getEntitiesInBox(CraftWorld craftWorld, BoundingBox box)
    {
        return getEntitiesInBox(craftWorld, box, null);
    }

    public static Collection getEntitiesInBox(CraftWorld craftWorld, BoundingBox box, Predicate<CraftEntity> predicate)
    {
        Validate.notNull(box, "Bounding box is null!");
        AxisAlignedBB bb = new AxisAlignedBB(box.getMinX(), box.getMinY(), box.getMinZ(), box.getMaxX(), box.getMaxY(), box.getMaxZ());
        // The query uses an always-true filter. The optional predicate is tested afterwards
        // against each entity's Bukkit view, and a null predicate keeps everything.
        List<Entity> entityList = craftWorld.getHandle().a((Entity) null, bb, Predicates.alwaysTrue());

        // build on filters
        List<Entity> filtered = new ArrayList<>(entityList.size());
        for (Entity e : entityList)
        {
            CraftEntity entity = e.getBukkitEntity();

            if (predicate != null && !predicate.test(entity))
            {
                continue;
            }

            filtered.add(e);
        }

        // The result holds NMS Entity objects in a raw Collection, which callers cast to
        // Collection<Entity>.
        return filtered;
    }

    public static boolean isSameWorld(CraftWorld craftWorld, Object other)
    {
        if (other == null) return false;
        // Comparing classes before the cast makes any argument that is not a CraftWorld return
        // false instead of throwing.
        if (craftWorld.getClass() != other.getClass()) return false;
        CraftWorld otherWorld = (CraftWorld) other;
        return getWorldUid(craftWorld) == otherWorld.getUID();
    }

    public static java.util.UUID getWorldUid(CraftWorld craftWorld)
    {
        return craftWorld.getUID();
    }
}
