package dev.lone.serverbooster;

import dev.lone.serverbooster.main.Config;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Tameable;

/**
 * Decides which entities must stay tracked whatever their distance: tamed and leashed ones, when
 * the configuration says to ignore them.
 */
public class TrackingManager
{
    private static TrackingManager instance;

    public static TrackingManager getInstance()
    {
        if (instance == null) instance = new TrackingManager();
        return instance;
    }

    /**
     * True forces the entity to stay tracked. False only means neither rule applies, and with both
     * settings off the result is always false.
     */
    public boolean canTrack(Entity entity)
    {
        if (Config.isIgnoreTamed() && entity instanceof Tameable && ((Tameable) entity).isTamed()) return true;
        return Config.isIgnoreLeashed() && entity instanceof LivingEntity && ((LivingEntity) entity).isLeashed();
    }
}
