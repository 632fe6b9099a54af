/*
 * Holds one world's pending optimizer work: sets of entity ids whose ticking or tracking is to be
 * turned off, maps of entities whose ticking, tracking or AI is to be turned off or back on, and
 * the map of entities whose AI is currently suspended. The getters return the live collections, so
 * EntityOptimizerTask fills and drains them directly rather than through copies.
 */
package dev.lone.serverbooster.cache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.v1_15_R1.WorldServer;

public class WorldCache
{
    private String worldName;
    private WorldServer world;

    private Set tickingDisabledIds = new HashSet();
    private Map tickingEntitiesToRestore = new HashMap();
    private Set trackingDisabledIds = new HashSet();
    private Map trackingEntitiesToRestore = new HashMap();

    private Map aiEntitiesToDisable = new HashMap();
    private Map aiEntitiesToRestore = new HashMap();
    /**
     * Entities whose AI the optimizer switched off, keyed by entity id; only ids in here are
     * eligible for an AI restore.
     */
    private Map aiSuspendedEntities = new HashMap();

    public WorldCache(WorldServer world)
    {
        worldName = world.getWorld().getName();
        this.world = world;
    }

    public Set getTickingDisabledIds()
    {
        return tickingDisabledIds;
    }

    public Map getAiEntitiesToRestore()
    {
        return aiEntitiesToRestore;
    }

    public Map getAiEntitiesToDisable()
    {
        return aiEntitiesToDisable;
    }

    public Map getTickingEntitiesToRestore()
    {
        return tickingEntitiesToRestore;
    }

    public Set getTrackingDisabledIds()
    {
        return trackingDisabledIds;
    }

    public Map getTrackingEntitiesToRestore()
    {
        return trackingEntitiesToRestore;
    }

    public String getWorldName()
    {
        return worldName;
    }

    public WorldServer getWorld()
    {
        return world;
    }

    public Map getAiSuspendedEntities()
    {
        return aiSuspendedEntities;
    }
}
