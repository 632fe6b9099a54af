/*
 * Chooses which entities of each configured world should stop being tracked, and optionally stop
 * ticking, and queues them in EntitiesOptimizerProcess. run is the timer body: TPS mode proceeds
 * only when TPS checking is off or recent TPS is at or below the threshold, and ALWAYS mode only
 * when that mode is enabled. run then calls optimizeWorld for every configured world while the
 * static running flag is set. EntitiesOptimizerProcess and RestoreEntitiesTask check that flag and
 * skip their own passes meanwhile. The box helpers gather the server entities around each player,
 * which optimizeWorld leaves alone and RestoreEntitiesTask restores.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_18_R2.tasks;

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
import org.bukkit.craftbukkit.v1_18_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftEntity;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.BoundingBox;

/**
 * Iterates over the configured worlds and queues the entities to optimize,
 * skipping the ones excluded by the configured rules.
 */
public class EntitiesOptimizerScheduler extends BukkitRunnable
{
    private static boolean running = false;  // set while a scheduling pass is in progress
    /**
     * Fixed at construction; NMSHandler creates one scheduler for each mode.
     */
    private OptimizerMode mode;
    /**
     * Looked up reflectively when the class loads and left null if the lookup fails.
     */
    public static Field trackedEntityField;

    public EntitiesOptimizerScheduler(OptimizerMode mode)
    {
        this.mode = mode;
    }

    static {
        try {
            trackedEntityField = ReflectionUtils.getAccessibleField(PlayerChunkMap.EntityTracker.class, "c");
        }
        catch (NoSuchFieldException | SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        if (isRunning()) {
            return;
        }
        if (mode == OptimizerMode.TPS) {
            // With a threshold of 18, a recent TPS of 19.5 skips the pass, while 17 lets it
            // proceed.
            if (Config.isTpsEnabled() && MinecraftServer.getServer().recentTps[0] > Config.getTpsThreshold()) {
                return;
            }
        } else if (mode == OptimizerMode.ALWAYS) {
            if (!Config.isAlwaysEnabled()) {
                return;
            }
        }
        if (Config.isLogToConsole()) {
            PluginUtils.sendConsole("TPS: " + MinecraftServer.getServer().recentTps[0]);
        }
        
        // The flag is reset in finally, so an exception in one pass cannot leave the other tasks
        // skipping forever.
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

    public static int optimizeWorld(String worldName) {
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            return 0;
        }
        
        CraftWorld craftWorld = (CraftWorld)world;
        ChunkProviderServer chunkServer = craftWorld.getHandle().k();
        // Counts the entities queued for untracking; an unloaded world returns 0 above.
        int untracked = 0;
        
        try {
            List entitiesToExclude = new ArrayList();
            // Each player contributes the entities in a box of the tracking range around them. An
            // entity near several players is added several times, which only affects the contains
            // checks below.
            for (Player p : world.getPlayers()) {
                entitiesToExclude.addAll(getEntitiesNear(craftWorld, p.getLocation(), Config.getTrackingRange(), Config.getTrackingRange(), Config.getTrackingRange()));
            }
            
            for (org.bukkit.entity.Entity bukkitEntity : craftWorld.getEntities()) {
                net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity)bukkitEntity).getHandle();
                if (!nmsEntity.valid) {
                    continue;
                }
                // Entities whose s field differs from the chunk provider's c() are skipped;
                // RestoreEntitiesTask applies the same check.
                if (nmsEntity.s != chunkServer.c()) {
                    continue;
                }
                // Entities near any player are never queued, so tracking is only cut for entities
                // outside every player's range.
                if (entitiesToExclude.contains(nmsEntity)) {
                    continue;
                }
                if (PluginUtils.isExcludedType(bukkitEntity)) {
                    continue;
                }
                // Each ignore option skips one entity type constant when its config flag is on.
                if (Config.isIgnoreDrops() && nmsEntity.ad() == EntityTypes.Q) {
                    continue;
                }
                if (Config.isIgnoreItemFrames() && nmsEntity.ad() == EntityTypes.R) {
                    continue;
                }
                if (Config.isIgnoreArmorStands() && nmsEntity.ad() == EntityTypes.c) {
                    continue;
                }
                if (Config.isIgnoreVillagers() && nmsEntity.ad() == EntityTypes.aV) {
                    continue;
                }
                if (Config.isIgnoreCustomNamed() && nmsEntity.Z() != null) {
                    continue;
                }
                if (Config.isIgnoreInvulnerable() && nmsEntity.cg()) {
                    continue;
                }
                // Entities for which isEntityTrackingAllowed returns true stay tracked.
                if (PluginUtils.isEntityTrackingAllowed(bukkitEntity)) {
                    continue;
                }
                // Entities carrying NPC or MyPet metadata are never queued.
                if (bukkitEntity.hasMetadata("NPC")) {
                    continue;
                }
                if (bukkitEntity.hasMetadata("MyPet")) {
                    continue;
                }
                
                // Queuing only records the entity. Tracking and ticking change later, when
                // EntitiesOptimizerProcess runs or NMSHandler.optimizeNow applies the queues.
                EntitiesOptimizerProcess.getInstance().disableTrackingEntity(nmsEntity, worldName);
                untracked++;
                // Ticking is queued only for entities also queued for untracking and only with
                // isDisableTickUntracked on. The returned count covers untracking only.
                if (Config.isDisableTickUntracked()) {
                    EntitiesOptimizerProcess.getInstance().disableTickingEntity(nmsEntity.ae(), worldName);
                }
                if (Config.isLogDetailed()) {
                    PluginUtils.sendConsole("Scheduled optimization: " + nmsEntity.getBukkitEntity().getType().name() + " " + nmsEntity.getBukkitEntity().getLocation());
                }
            }
        }
        catch (IllegalArgumentException e) {
            // An IllegalArgumentException ends the scan for this world, and the count reached so
            // far is still returned.
            e.printStackTrace();
        }
        return untracked;
    }

    public static boolean isRunning()
    {
        return running;
    }

    /**
     * Collects the NMS entities inside the box of the given size around the location.
     */
    public static Collection getEntitiesNear(CraftWorld world, Location location, double x, double y, double z) {
        return getEntitiesNear(world, location, x, y, z, (Predicate) null);
    }

    /**
     * Collects the NMS entities inside the box of the given size around the location
     * whose Bukkit entity matches the predicate.
     */
    public static Collection getEntitiesNear(CraftWorld world, Location location, double x, double y, double z, Predicate predicate) {
        // A location in another world, or with no world, yields an empty list without querying the
        // server.
        if (!isSameWorld(world, location.getWorld())) {
            return Lists.newArrayList();
        }
        // BoundingBox.of takes x, y and z as distances from the center, so a range of 32 gives a
        // 64-block cube around the location.
        BoundingBox bb = BoundingBox.of(location, x, y, z);
        return getEntitiesInBox(world, bb, predicate);
    }

    public static Collection getEntitiesInBox(CraftWorld world, BoundingBox boundingBox)
    {
        return getEntitiesInBox(world, boundingBox, (Predicate) null);
    }

    public static Collection getEntitiesInBox(CraftWorld world, BoundingBox boundingBox, Predicate predicate)
    {
        Validate.notNull(boundingBox, "Bounding box is null!");
        final AxisAlignedBB box = new AxisAlignedBB(boundingBox.getMinX(), boundingBox.getMinY(), boundingBox.getMinZ(), boundingBox.getMaxX(), boundingBox.getMaxY(), boundingBox
                .getMaxZ());
        // Every entity the world query returns for the box is collected. The optional predicate is
        // then tested on each one's Bukkit wrapper, and a null predicate keeps them all.
        final List<net.minecraft.world.entity.Entity> entityList = world.getHandle().a((net.minecraft.world.entity.Entity) null, box, Predicates.alwaysTrue());
        final List result = new ArrayList(entityList.size());

        for (net.minecraft.world.entity.Entity e : entityList) {
            final CraftEntity bukkitEntity = e.getBukkitEntity();
            if (predicate != null && !predicate.test(bukkitEntity)) {
                continue;
            }
            result.add(e);
        }
        return result;
    }
    public static boolean isSameWorld(CraftWorld world, Object other) {
        if (other == null) {
            return false;
        }
        
        // A non-null value of a different class than the world returns false before the cast can
        // fail.
        if (world.getClass() != other.getClass()) {
            return false;
        }
        
        final CraftWorld otherWorld = (CraftWorld) other;
        return getWorldUid(world) == otherWorld.getUID();
    }

    public static UUID getWorldUid(final CraftWorld world) {
        return world.getUID();
    }
}
