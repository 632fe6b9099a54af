/*
 * Pairs a world server, kept untyped as Object, with its world name and five collections. Two are
 * sets of entity ids, one is a set of entity objects, and two map an entity id to its NMS entity.
 * The ids mark entities to stop ticking or tracking; the maps hold entities to bring back.
 */
package dev.lone.serverbooster.entities_tracking.nms;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.entity.Entity;

/**
 * Per-world queues of entities whose ticking and tracking change on the next process pass. Every
 * getter returns the live collection.
 */
public class EntitiesWorldCache
{
    private final Object worldServer;
    private final String worldName;
    private final Set<Integer> tickingDisableIds = new HashSet<>();
    private final Set<Integer> trackingDisableIds = new HashSet<>();
    /**
     * Holds entity objects rather than ids, in a raw set that takes any element type.
     */
    private final Set trackingDisableEntities = new HashSet<>();
    /**
     * Keyed by entity id, so queueing the same entity twice leaves one entry holding the later
     * value.
     */
    private final Map<Integer, Entity> tickingEnableEntities = new HashMap<>();
    private final Map<Integer, Entity> trackingEnableEntities = new HashMap<>();

    public EntitiesWorldCache(Object worldServer, String worldName)
    {
        this.worldServer = worldServer;
        this.worldName = worldName;
    }

    public Object getWorldServer()
    {
        return worldServer;
    }

    public String getWorldName()
    {
        return worldName;
    }

    public Set<Integer> getTickingDisableIds()
    {
        return tickingDisableIds;
    }

    public Set<Integer> getTrackingDisableIds()
    {
        return trackingDisableIds;
    }

    public Set getTrackingDisableEntities()
    {
        return trackingDisableEntities;
    }

    public Map<Integer, Entity> getTickingEnableEntities()
    {
        return tickingEnableEntities;
    }

    public Map<Integer, Entity> getTrackingEnableEntities()
    {
        return trackingEnableEntities;
    }
}
