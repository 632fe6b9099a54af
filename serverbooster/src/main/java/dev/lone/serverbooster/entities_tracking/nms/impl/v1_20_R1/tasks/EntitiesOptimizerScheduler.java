/*
 * Picks entities to optimize and queues them in EntitiesOptimizerProcess. Each run is gated by its
 * OptimizerMode and the shared static running flag, then walks every configured world through
 * optimizeWorld. optimizeWorld gathers the server entities within tracking range of each player.
 * Every other entity that passes the config and metadata filters gets tracking, and optionally
 * ticking, changes queued. RestoreEntitiesTask also uses getNearbyEntities and getEntitiesInBox,
 * which turn a Bukkit location or box into a list of server entity handles.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_20_R1.tasks;

import com.google.common.base.Predicates;
import com.google.common.collect.Lists;

import dev.lone.serverbooster.main.Config;
import dev.lone.serverbooster.main.OptimizerMode;
import dev.lone.serverbooster.main.PluginUtils;
import dev.lone.serverbooster.main.ReflectionUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkProviderServer;
import net.minecraft.server.level.PlayerChunkMap;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.phys.AxisAlignedBB;

import org.apache.commons.lang.Validate;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_20_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R1.entity.CraftEntity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.BoundingBox;

public class EntitiesOptimizerScheduler extends BukkitRunnable {

    /**
     * The flag is shared by every instance and read by EntitiesOptimizerProcess and
     * RestoreEntitiesTask, which skip their work while it is set.
     */
    private static boolean running = false;
    private OptimizerMode mode;

    public EntitiesOptimizerScheduler(OptimizerMode mode) {
        this.mode = mode;
    }

    @Override
    public void run() {
        if (isRunning()) return;
        if (mode == OptimizerMode.TPS)
        {
            // In TPS mode a pass is skipped while the TPS check is on and recent TPS is above the
            // threshold: with a threshold of 18, 19.5 skips and 17 proceeds.
            if (Config.isTpsEnabled() && MinecraftServer.getServer().recentTps[0] > Config.getTpsThreshold()) return;
        } else if (mode == OptimizerMode.ALWAYS)
        {
            // ALWAYS mode depends only on its config switch, not on TPS.
            if (!Config.isAlwaysEnabled())
                return;
        }
        if (Config.isLogToConsole()) PluginUtils.sendConsole("TPS: "+MinecraftServer.getServer().recentTps[0]);
        // finally clears the flag even if optimizeWorld throws, so the other tasks resume on their
        // next run.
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
        if (world == null) return 0;

        CraftWorld craftWorld = (CraftWorld) world;
        WorldServer nmsWorld = craftWorld.getHandle();
        ChunkProviderServer chunkProviderServer = nmsWorld.k();

        int counter = 0;
        try {
            // Handles near any player are collected first. The box reaches the tracking range in
            // each direction, so a range of 48 covers a 96-block cube, and players close together
            // can add the same entity more than once.
            List<net.minecraft.world.entity.Entity> nearbyEntitiesCache = new ArrayList<>();
            for (Player bukkitPlayer : world.getPlayers()) {
                nearbyEntitiesCache.addAll(EntitiesOptimizerScheduler.getNearbyEntities(craftWorld, bukkitPlayer.getLocation(), Config.getTrackingRange(), Config.getTrackingRange(), Config.getTrackingRange()));
            }

            for (org.bukkit.entity.Entity bukkitEntity : craftWorld.getEntities()) {
                net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) bukkitEntity).getHandle();

                if (!nmsEntity.valid)
                    continue;

                // An entity is skipped when its dI() is not the same object as the provider's c();
                // RestoreEntitiesTask applies the same test.
                if (nmsEntity.dI() != chunkProviderServer.c()) continue;
                if (nearbyEntitiesCache.contains(nmsEntity)) continue;

                // Next comes the excluded-type check. Then each ignore switch compares ae() with
                // the EntityTypes constant on its line, and the custom-name and invulnerable
                // switches test ab() against null and co().
                if (PluginUtils.isExcludedType(bukkitEntity)) continue;

                //Entity type filters
                if (Config.isIgnoreDrops() && nmsEntity.ae() == EntityTypes.ad) continue;
                if (Config.isIgnoreItemFrames() && nmsEntity.ae() == EntityTypes.af) continue;
                if (Config.isIgnoreArmorStands() && nmsEntity.ae() == EntityTypes.d) continue;
                if (Config.isIgnoreVillagers() && nmsEntity.ae() == EntityTypes.bf) continue;
                if (Config.isIgnoreCustomNamed() && nmsEntity.ab() != null) continue;
                if (Config.isIgnoreInvulnerable() && nmsEntity.co()) continue;

                // Entities for which isEntityTrackingAllowed returns true are left alone, as are
                // those carrying NPC or MyPet metadata.
                if (PluginUtils.isEntityTrackingAllowed(bukkitEntity)) continue;
                if (bukkitEntity.hasMetadata("NPC")) continue;
                if (bukkitEntity.hasMetadata("MyPet")) continue;

                // counter counts entities queued for tracking changes. Ticking is queued too only
                // when disableTickUntracked is on, keyed by the same af() id.
                EntitiesOptimizerProcess.getInstance().disableTracking(nmsEntity, worldName);
                counter++;

                if (Config.isDisableTickUntracked()) {
                    EntitiesOptimizerProcess.getInstance().disableTicking(nmsEntity.af(), worldName);
                }
                if (Config.isLogDetailed())
                    PluginUtils.sendConsole("Scheduled optimization: "+nmsEntity.getBukkitEntity().getType().name()+" "+nmsEntity.getBukkitEntity().getLocation());
            }
        } catch (IllegalArgumentException ex) {
            // An IllegalArgumentException ends this world's scan, but the count reached so far is
            // still returned.
            ex.printStackTrace();
        }
        return counter;
    }

    public static boolean isRunning() {
        return running;
    }

    public static Collection getNearbyEntities(CraftWorld craftWorld, Location location, double x, double y, double z) {
        return getNearbyEntities(craftWorld, location, x, y, z, null);
    }

    public static Collection getNearbyEntities(CraftWorld craftWorld, Location location, double x, double y, double z, Predicate predicate) {
        // A location in another world, or with no world, yields an empty list without searching.
        if (!isSameWorld(craftWorld, location.getWorld())) return Lists.newArrayList(); // Lists.newArrayList() <- is empty

        BoundingBox boundingBox = BoundingBox.of(location, x, y, z);
        return getEntitiesInBox(craftWorld, boundingBox, predicate);
    }

    public static Collection getEntitiesInBox(CraftWorld craftWorld, BoundingBox boundingBox) {
        return getEntitiesInBox(craftWorld, boundingBox, null);
    }

    /**
     * This method will return all mapped (With ((CraftEntity) bukkitEntity).getHandle()) entities inside the
     * BoundingBox<br>
     * Beware that no bukkit entity will be returned<br>
     * It will return empty Arrays/Lists if there are no entities in the BoundingBox
     *
     * @param boundingBox The bounding box to check
     * @return all mapped (With ((CraftEntity) bukkitEntity).getHandle()) entities inside the
     * BoundingBox
     * @throws IllegalArgumentException if boundingBox is null
     */
    public static Collection getEntitiesInBox(CraftWorld craftWorld, BoundingBox boundingBox, Predicate predicate) {
        Validate.notNull(boundingBox, "Bounding box is null!");
        AxisAlignedBB aabb = new AxisAlignedBB(boundingBox.getMinX(), boundingBox.getMinY(), boundingBox.getMinZ(), boundingBox.getMaxX(), boundingBox.getMaxY(),
                boundingBox.getMaxZ());

        // excludeIsland accepts every entity; filtering happens in the loop below with the
        // caller's predicate instead.
        Predicate<net.minecraft.world.entity.Entity> excludeIsland = Predicates.alwaysTrue();

        // The world handle's a method gets a null entity and the box. Its results are server
        // handles, so the predicate is tested on each handle's Bukkit entity.
        List<net.minecraft.world.entity.Entity> entities = craftWorld.getHandle().a((net.minecraft.world.entity.Entity) null, aabb, excludeIsland);

        List<net.minecraft.world.entity.Entity> fixedEntities = new ArrayList<>(entities.size());
        for (net.minecraft.world.entity.Entity entity : entities) {
            CraftEntity bukkitEntity = entity.getBukkitEntity();

            // A null predicate keeps every entity.
            if (predicate != null && !predicate.test(bukkitEntity))
                continue;

            fixedEntities.add(entity);
        }
        return fixedEntities;
    }

    public static boolean isSameWorld(CraftWorld craftWorld, Object object) {
        if (object == null) return false;
        // Null or any other class is never the same world; objects of the matching class are
        // compared by UID.
        if (craftWorld.getClass() != object.getClass()) return false;
        CraftWorld world = (CraftWorld) object;
        return (getWorldUid(craftWorld) == world.getUID());
    }

    public static UUID getWorldUid(CraftWorld craftWorld) {
        return craftWorld.getUID();
    }


    /**
     * Field c of PlayerChunkMap.EntityTracker, made accessible once at class load; if the lookup
     * fails, the trace is printed and the field stays null.
     */
    public static Field trackerField;

    static {
        try {
            trackerField = ReflectionUtils.getAccessibleField(PlayerChunkMap.EntityTracker.class, "c");
        } catch (NoSuchFieldException | SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

}
