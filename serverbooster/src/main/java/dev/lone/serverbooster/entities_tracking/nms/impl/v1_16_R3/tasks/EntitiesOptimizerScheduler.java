/*
 * Timer task that, depending on its mode, picks entities far from every player and hands them to
 * EntitiesOptimizerProcess to stop tracking and, if configured, ticking. A pass first gathers, in
 * each configured world, the entities within tracking range of any player. It then walks the
 * world's entities and schedules each one that is outside that set and not excluded by config,
 * type or metadata. A static running flag marks a pass in progress, and the process and the
 * restore task skip their own work while it is set. The nearby search reads chunk entity slices
 * directly rather than going through Bukkit.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_16_R3.tasks;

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

import javax.annotation.Nullable;

import net.minecraft.server.v1_16_R3.AxisAlignedBB;
import net.minecraft.server.v1_16_R3.Chunk;
import net.minecraft.server.v1_16_R3.ChunkProviderServer;
import net.minecraft.server.v1_16_R3.Entity;
import net.minecraft.server.v1_16_R3.EntityComplexPart;
import net.minecraft.server.v1_16_R3.EntityEnderDragon;
import net.minecraft.server.v1_16_R3.EntityTypes;
import net.minecraft.server.v1_16_R3.MathHelper;
import net.minecraft.server.v1_16_R3.MinecraftServer;
import net.minecraft.server.v1_16_R3.PlayerChunkMap;

import org.apache.commons.lang.Validate;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_16_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftEntity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.BoundingBox;

public class EntitiesOptimizerScheduler extends BukkitRunnable
{
    /**
     * The flag is static, so it is shared across instances and a TPS pass and an ALWAYS pass
     * cannot both be marked running. run sets it for the whole pass.
     */
    private static boolean running = false;
    private OptimizerMode mode;
    /**
     * Reflective access to PlayerChunkMap.EntityTracker's tracker field, resolved once at class
     * load. It stays null if the lookup fails.
     */
    public static Field trackerField;

    static
    {
        try
        {
            trackerField = ReflectionUtils.getAccessibleField(PlayerChunkMap.EntityTracker.class, "tracker");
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

    @Override
    public void run()
    {
        if (isRunning())
            return;

        // With the TPS check enabled, a TPS-mode pass is skipped when recent TPS is above the
        // threshold; with a threshold of 18, TPS 19.5 skips and TPS 17.2 runs. In ALWAYS mode the
        // pass runs only when that mode is enabled in config.
        if (mode == OptimizerMode.TPS)
        {
            if (Config.isTpsEnabled() && MinecraftServer.getServer().recentTps[0] > Config.getTpsThreshold())
                return;
        }
        else
        {
            if (mode == OptimizerMode.ALWAYS)
            {
                if (!Config.isAlwaysEnabled())
                    return;
            }
        }

        if (Config.isLogToConsole())
            PluginUtils.sendConsole("TPS: " + MinecraftServer.getServer().recentTps[0]);

        // The flag is set before the loop and reset in finally, so an exception in one world
        // doesn't block later passes.
        running = true;
        try
        {
            for (String w : Config.getWorlds())
                optimizeWorld(w);
        }
        finally
        {
            running = false;
        }
    }

    /**
     * Returns the number of entities scheduled for untracking, or 0 when the world isn't loaded.
     * optimizeNow also calls this directly, without touching the running flag.
     */
    public static int optimizeWorld(String worldName)
    {
        World world;
        if ((world = Bukkit.getWorld(worldName)) == null)
            return 0;

        int count = 0;

        CraftWorld craftWorld = ((CraftWorld) world);
        ChunkProviderServer chunk_provider = craftWorld.getHandle().getChunkProvider();

        try
        {
            // The nearby set covers a cube of half-size tracking range around each player; for
            // example, range 48 around (100, 64, 100) covers x and z from 52 to 148 and y from 16
            // to 112.
            List<Entity> playerNearbyEntities = new ArrayList<>();

            for (Player p : world.getPlayers())
                playerNearbyEntities.addAll(getEntitiesNear(craftWorld, p.getLocation(), Config.getTrackingRange(), Config.getTrackingRange(), Config.getTrackingRange()));

            for (org.bukkit.entity.Entity bukkit_entity : craftWorld.getEntities())
            {
                Entity entity = ((CraftEntity) bukkit_entity).getHandle();
                // Invalid entities and handles that belong to another world are never scheduled.
                if (!entity.valid || entity.world != chunk_provider.getWorld())
                    continue;

                if (playerNearbyEntities.contains(entity))
                    continue;

                // Any single match keeps the entity tracked. Matches include excluded types;
                // items, item frames, armor stands, villagers, custom-named or invulnerable
                // entities when their ignore option is on; entities PluginUtils allows tracking
                // for; and entities with NPC or MyPet metadata.
                if (PluginUtils.isExcludedType(bukkit_entity) ||
                        (Config.isIgnoreDrops() && entity.getEntityType() == EntityTypes.ITEM) ||
                        (Config.isIgnoreItemFrames() && entity.getEntityType() == EntityTypes.ITEM_FRAME) ||
                        (Config.isIgnoreArmorStands() && entity.getEntityType() == EntityTypes.ARMOR_STAND)
                        || (Config.isIgnoreVillagers() && (entity.getEntityType() == EntityTypes.VILLAGER))
                        || (Config.isIgnoreCustomNamed() && entity.getCustomName() != null)
                        || (Config.isIgnoreInvulnerable() && entity.isInvulnerable())
                        || PluginUtils.isEntityTrackingAllowed(bukkit_entity) || bukkit_entity.hasMetadata("NPC") || bukkit_entity.hasMetadata("MyPet"))
                    continue;

                // Tracking is always scheduled for a selected entity, but ticking only when
                // disable-tick-untracked is on. The count follows tracking.
                EntitiesOptimizerProcess.getInstance().disableTracking(entity, worldName);
                count++;

                if (Config.isDisableTickUntracked())
                {
                    EntitiesOptimizerProcess.getInstance().disableTicking(entity.getId(), worldName);
                }

                if (Config.isLogDetailed())
                    PluginUtils.sendConsole("Scheduled optimization: " + entity.getBukkitEntity().getType().name() + " " +
                            entity.getBukkitEntity().getLocation());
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

    public static Collection getEntitiesNear(CraftWorld world, Location location, double radius, double radius2,
            double radius3)
    {
        return getEntitiesNear(world, location, radius, radius2, radius3, (Predicate) null);
    }

    public static Collection getEntitiesNear(CraftWorld world, Location location, double radius, double radius2,
            double radius3, Predicate predicate)
    {
        // A location in another world yields an empty list rather than a search of this world with
        // foreign coordinates.
        if (!isSameWorld(world, location.getWorld()))
            return Lists.newArrayList();
        return getEntities(world, BoundingBox.of(location, radius, radius2, radius3), predicate);
    }

    public static Collection getEntities(CraftWorld world, BoundingBox bb)
    {
        return getEntities(world, bb, null);
    }

    public static Collection getEntities(CraftWorld world, BoundingBox boundingBox, Predicate predicate)
    {
        Validate.notNull(boundingBox, "Bounding box is null!");

        // The Bukkit box is copied into the server's AxisAlignedBB with the same bounds, so the
        // chunk scan can test entity boxes against it.
        AxisAlignedBB bb = new AxisAlignedBB(boundingBox.getMinX(), boundingBox.getMinY(), boundingBox.getMinZ(),
                boundingBox.getMaxX(), boundingBox.getMaxY(), boundingBox.getMaxZ());

        // No source entity and no predicate are passed at this stage; the predicate is applied
        // afterwards, while the results are copied into the typed list.
        List entities = collectEntities(world.getHandle(), null, bb, null);

        List<Entity> result = new ArrayList<>(entities.size());
        for (Object entity : entities)
        {
            if (predicate == null || predicate.test((Entity) entity))
                result.add((Entity) entity);
        }
        return result;
    }

    private static List collectEntities(net.minecraft.server.v1_16_R3.World world, @Nullable Entity source,
            AxisAlignedBB boundingBox, @Nullable Predicate predicate)
    {
        world.getMethodProfiler().c("getEntities");
        ArrayList list = Lists.newArrayList();
        // Chunk bounds widen the box by 2 blocks on each side before dividing by 16. For example,
        // minX -20 gives floor(-22/16) = -2 and maxX 20 gives floor(22/16) = 1, so chunk columns
        // -2 to 1 are scanned.
        int minChunkX = MathHelper.floor((boundingBox.minX - 2.0D) / 16.0D);
        int maxChunkX = MathHelper.floor((boundingBox.maxX + 2.0D) / 16.0D);
        int minChunkZ = MathHelper.floor((boundingBox.minZ - 2.0D) / 16.0D);
        int maxChunkZ = MathHelper.floor((boundingBox.maxZ + 2.0D) / 16.0D);
        for (int x = minChunkX; x <= maxChunkX; ++x)
        {
            for (int z = minChunkZ; z <= maxChunkZ; ++z)
            {
                // Chunks that come back null are skipped.
                Chunk chunk = world.getChunkIfLoadedImmediately(x, z);
                if (chunk != null)
                    collectChunkEntities(chunk, source, boundingBox, list, predicate);
            }
        }
        return list;
    }

    private static void collectChunkEntities(Chunk chunk, @Nullable Entity source, AxisAlignedBB boundingBox, List list,
            @Nullable Predicate predicate)
    {
        // Vertical 16-block slices use the same 2-block margin and are clamped into the chunk's
        // slice array. For example, minY 16 gives floor(14/16) = 0 and maxY 112 gives
        // floor(114/16) = 7, so slices 0 to 7 are scanned.
        int minSlice = MathHelper.floor((boundingBox.minY - 2.0D) / 16.0D);
        int maxSlice = MathHelper.floor((boundingBox.maxY + 2.0D) / 16.0D);
        minSlice = MathHelper.clamp(minSlice, 0, chunk.entitySlices.length - 1);
        maxSlice = MathHelper.clamp(maxSlice, 0, chunk.entitySlices.length - 1);
        for (int i = minSlice; i <= maxSlice; ++i)
        {
            List<Entity> slice = chunk.entitySlices[i];
            // The size is read once, so entries appended to the slice during the scan are not
            // visited.
            int actual_size = slice.size();
            for (int i1 = 0; i1 < actual_size; ++i1)
            {
                Entity currentEntity = slice.get(i1);
                // Entities flagged shouldBeRemoved, entities failing the c check against the box,
                // and the source itself are left out.
                if (!currentEntity.shouldBeRemoved && currentEntity.getBoundingBox().c(boundingBox)
                        && currentEntity != source)
                {
                    if (predicate == null || predicate.test(currentEntity))
                        list.add(currentEntity);
                    // Dragon parts are checked whenever the dragon passed the box check, even if
                    // the predicate rejected the dragon itself. Each part gets the same source,
                    // box and predicate tests.
                    if (!(currentEntity instanceof EntityEnderDragon))
                        continue;
                    for (EntityComplexPart part : ((EntityEnderDragon) currentEntity).eJ())
                    {
                        if (part == source || !part.getBoundingBox().c(boundingBox)
                                || (predicate != null && !predicate.test(part)))
                            continue;
                        list.add(part);
                    }
                }
            }
        }
    }

    public static boolean isSameWorld(CraftWorld world, Object obj)
    {
        if (obj == null) return false;
        if (world.getClass() != obj.getClass()) return false;
        final CraftWorld other = (CraftWorld) obj;
        return getWorldUid(world) == other.getUID();
    }

    public static UUID getWorldUid(CraftWorld world)
    {
        return  world.getUID();
    }
}
