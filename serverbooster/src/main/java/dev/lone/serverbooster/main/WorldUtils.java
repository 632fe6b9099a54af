/*
 * Static helpers for Bukkit world geometry. They find block centres, turn a yaw into a block face
 * or rotation, find living entities in a player's line of sight, and convert block positions to
 * chunk coordinates. canBreak and canAttack test whether an action would be allowed by firing a
 * real Bukkit event, reading whether any listener cancelled it, then marking it cancelled.
 * ChunkPacket relies on getChunkVector and floor to place a player in chunk coordinates.
 */
package dev.lone.serverbooster.main;

import com.google.common.base.Functions;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDamageEvent.DamageModifier;
import org.bukkit.util.Vector;

public class WorldUtils
{
    public static Location getBlockCenter(Block block)
    {
        //noinspection ConstantConditions
        org.bukkit.Location l = block.getLocation();
        // The block location is its minimum corner; adding 0.5 on each axis moves it to the
        // middle, so (10, 64, -3) becomes (10.5, 64.5, -2.5).
        l.setX(l.getX() + 0.5);
        l.setY(l.getY() + 0.5);
        l.setZ(l.getZ() + 0.5);
        return l;
    }

    public static BlockFace getPlayerFace(Player p) //0 to 359
    {
        double yaw = p.getLocation().getYaw() % 360;
        // Java's % keeps the sign of the dividend, so -90 stays -90 and is shifted to 270, which
        // falls in the EAST sector.
        if (yaw < 0) yaw += 360;

        // Each 45 degree sector is centred on its face. Both 0 to 22.5 and 337.5 to 360 map to
        // SOUTH, so the sector around 0 is split in two.
        if (0 <= yaw && yaw < 22.5)
        {
            return BlockFace.SOUTH;
        }
        else if (22.5 <= yaw && yaw < 67.5)
        {
            return BlockFace.SOUTH_WEST;
        }
        else if (67.5 <= yaw && yaw < 112.5)
        {
            return BlockFace.WEST;
        }
        else if (112.5 <= yaw && yaw < 157.5)
        {
            return BlockFace.NORTH_WEST;
        }
        else if (157.5 <= yaw && yaw < 202.5)
        {
            return BlockFace.NORTH;
        }
        else if (202.5 <= yaw && yaw < 247.5)
        {
            return BlockFace.NORTH_EAST;
        }
        else if (247.5 <= yaw && yaw < 292.5)
        {
            return BlockFace.EAST;
        }
        else if (292.5 <= yaw && yaw < 337.5)
        {
            return BlockFace.SOUTH_EAST;
        }
        else if (337.5 <= yaw && yaw < 360.0)
        {
            return BlockFace.SOUTH;
        }
        else
        {
            // Reached when no range above matches, as for a NaN yaw.
            return null;
        }
    }

    public static boolean canBreak(Block block, Player player)
    {
        if (block.getType() == Material.AIR) return false;
        BlockBreakEvent breakEvent = new BlockBreakEvent(block, player);
        // Every registered listener handles this as a real break attempt before the result is
        // read.
        Bukkit.getServer().getPluginManager().callEvent(breakEvent);
        //  The block can be broken only if the block break event was not cancelled.
        boolean result = false;
        if (!breakEvent.isCancelled())
        {
            result = true;
        }
        //  Cancel the event so the block is not actually broken.
        breakEvent.setCancelled(true);
        return result;
    }

    public static BlockFace getFaceFromYaw(float yaw)
    {
        // Passes diagonal as true, so all eight directions are possible.
        return getYawFace(yaw, true);
    }

    ////////////////////////////////////////////////////////////////
    // Yaw to face start
    ///////////////////////////////////////
    public static final BlockFace[] axis = {BlockFace.SOUTH, BlockFace.WEST, BlockFace.NORTH, BlockFace.EAST};
    public static final BlockFace[] radial = {BlockFace.SOUTH, BlockFace.SOUTH_WEST, BlockFace.WEST, BlockFace.NORTH_WEST, BlockFace.NORTH, BlockFace.NORTH_EAST, BlockFace.EAST, BlockFace.SOUTH_EAST};

    /**
     * Get the block face towards which the given angle is directing. Angle
     * 0 degrees will cause this method to return {@link BlockFace#SOUTH}.
     *
     * @param yaw The angle of yaw, in degrees.
     * @param diagonal If true, will include orientations including the corner
     *                 directions.
     * @return The cardinal direction.
     */
    public static BlockFace getYawFace(float yaw, boolean diagonal)
    {
        if (diagonal)
        {
            // Math.round(yaw / 45) picks the nearest of the 8 sectors, and & 0x7 wraps it into 0
            // to 7, also for negative yaw. For example, -45 / 45 = -1, and -1 & 7 = 7 gives
            // SOUTH_EAST, while 100 / 45 rounds to 2, giving WEST.
            return radial[Math.round(yaw / 45f) & 0x7];
        }
        else
        {
            // The same wrapping over four faces: yaw 135 gives 1.5, rounded to 2, which is NORTH;
            // yaw -90 gives -1, and -1 & 3 = 3 is EAST.
            return axis[Math.round(yaw / 90f) & 0x3];
        }
    }

    public static int getFaceRotation(float yaw, boolean diagonal)
    {
        BlockFace face = getYawFace(yaw, diagonal);
        // Diagonal faces fold into the east or west rotation, so yaw 45 gives SOUTH_WEST and then
        // 90. The default is not reached, because getYawFace returns only the eight faces listed.
        switch (face)
        {
            case NORTH:
            {
                return -180;
            }
            case SOUTH:
            {
                return 0;
            }
            case EAST:
            case NORTH_EAST:
            case SOUTH_EAST:
            {
                return -90;
            }
            case WEST:
            case NORTH_WEST:
            case SOUTH_WEST:
            {
                return 90;
            }
            default:
            {
                return 0;
            }
        }
    }

    public static List<LivingEntity> getNearbyLivingEntities(Player player)
    {
        List<LivingEntity> entities = new ArrayList<>();
        // Searches a box reaching 10 blocks each way from the player, keeping living entities
        // inside the narrow view cone of isLookingAt.
        for (Entity entity : player.getNearbyEntities(10, 10, 10))
        {
            if (entity instanceof LivingEntity && isLookingAt(player, (LivingEntity) entity))
            {
                entities.add((LivingEntity) entity);
            }
        }
        return entities;
    }

    public static boolean isLookingAt(Player player, LivingEntity entity)
    {
        Location eye = player.getEyeLocation();
        Vector toEntity = entity.getEyeLocation().toVector().subtract(eye.toVector());
        // Cosine of the angle between the gaze and the eye-to-eye direction; above 0.99 means
        // within about 8.1 degrees.
        double dot = toEntity.normalize().dot(eye.getDirection());

        return dot > 0.99D;
    }

    public static Entity getLookedAtEntity(Player player)
    {
        List<LivingEntity> entities = new ArrayList<>();
        // Returns the first match in getNearbyEntities order within 5 blocks, which is not
        // necessarily the nearest entity.
        for (Entity entity : player.getNearbyEntities(5, 5, 5))
        {
            if (entity instanceof LivingEntity && isLookingAt(player, (LivingEntity) entity))
            {
                return entity;
            }
        }
        return null;
    }

    public static final boolean canAttack(Player player, Entity target)
    {
        EntityDamageByEntityEvent attackEvent = new EntityDamageByEntityEvent(player, target,
                DamageCause.ENTITY_ATTACK,
                new EnumMap<>(ImmutableMap.of(DamageModifier.BASE, 0.0)),
                new EnumMap<>(ImmutableMap.of(DamageModifier.BASE, Functions.constant(-0.0))));
        Bukkit.getPluginManager().callEvent(attackEvent);
        boolean result = false;
        if (!attackEvent.isCancelled())
        {
            result = true;
        }
        //  Cancel the event so no real attack happens.
        attackEvent.setCancelled(true);
        return result;
    }

    public static boolean isBlockChunkUnloaded(Block block)
    {
        World w = block.getWorld();
        // Shifting right by 4 divides by 16 rounding down, also for negative values: x = 17 gives
        // chunk 1, and x = -1 gives chunk -1.
        return !w.isChunkLoaded(block.getX() >> 4, block.getZ() >> 4);
    }

    public static boolean isChunkUnloaded(World w, int chunkX, int chunkZ)
    {
        return !w.isChunkLoaded(chunkX, chunkZ);
    }

    public static Vector getChunkVector(Location location)
    {
        // Y is always 0; only x and z matter, and ChunkPacket reads them back with getBlockX and
        // getBlockZ.
        return new Vector(floor(location.getX()) >> 4, 0, floor(location.getZ()) >> 4);
    }

    public static int floor(double num)
    {
        final int floor = (int)num;
        // Casting truncates toward zero, so a negative non-integer needs 1 subtracted; the sign
        // bit from doubleToRawLongBits >>> 63 is 1 for negatives. For example, -1.5 casts to -1
        // with sign bit 1, giving -2, and 2.7 casts to 2 with sign bit 0, giving 2.
        return floor == num ? floor : floor - (int)(Double.doubleToRawLongBits(num) >>> 63);
    }
}
