/*
 * Static checks for the entity limiter: whether a world is enabled in the rules held by the
 * running plugin, whether an entity may be removed, and whether it is a boss mob by type name. It
 * also builds a one-line description for logs.
 */
package dev.lone.serverbooster;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;

/**
 * Entity checks of the entity limiter.
 */
public final class EntityUtil
{
    /**
     * Matched against EntityType.name(), so a name the running version lacks simply never matches.
     */
    private static final List<String> SPECIAL_MOBS = Arrays.asList("ENDER_DRAGON", "WITHER", "ELDER_GUARDIAN", "WARDEN");

    private EntityUtil()
    {
    }

    public static boolean isWorldEnabled(World world)
    {
        // Needs Main.onEnable to have created and loaded the rules, since getEntityRules() returns
        // null before that.
        return Main.instance.getEntityRules().isWorldEnabled(world.getName());
    }

    /** Players, named, tamed and leashed entities are someone's and are never removed. */
    public static boolean isRemovable(Entity entity)
    {
        if (entity instanceof Player || entity.getCustomName() != null) return false;
        if (entity instanceof Tameable && ((Tameable) entity).isTamed()) return false;
        // Non-living entities cannot be leashed, so they count as removable once past the checks
        // above.
        return !(entity instanceof LivingEntity) || !((LivingEntity) entity).isLeashed();
    }

    /** Boss mobs. */
    public static boolean isSpecialMob(Entity entity)
    {
        return SPECIAL_MOBS.contains(entity.getType().name());
    }

    public static String describe(Entity entity)
    {
        Location l = entity.getLocation();
        // For example, "ZOMBIE #42 in world at 3 64 3", with block coordinates.
        return entity.getType().name() + " #" + entity.getEntityId() + " in " + entity.getWorld().getName()
                + " at " + l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ();
    }
}
