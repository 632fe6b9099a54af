/*
 * Keeps the entity-tracking state for one server world: tracked entities, trackers, viewers per
 * entity, pending removals, exclusions, a chunk index and last known positions. Each getter
 * returns the live HashSet or HashMap, which has no synchronization, so every caller shares and
 * mutates the same state. The collections are raw types, so callers must cast the elements they
 * read.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_18_R1.data;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.WorldServer;

public class EntitiesWorldCache {
    private String worldName;
    private WorldServer world;
    private Set trackedEntities = new HashSet<>();
    private Map trackers = new HashMap<>();
    private Set pendingRemovals = new HashSet<>();
    private Set excludedEntities = new HashSet<>();
    private Map viewersByEntity = new HashMap<>();
    private Map entitiesByChunk = new HashMap<>();
    private Map lastPositions = new HashMap<>();


    /**
     * Reads the world name once, at construction. A null world throws NullPointerException.
     */
    public EntitiesWorldCache(WorldServer world) {
        worldName = world.getWorld().getName();
        this.world = world;
    }

    public Set getTrackedEntities() {
        return trackedEntities;
    }
    public Map getLastPositions() {
        return lastPositions;
    }
    public Map getEntitiesByChunk() {
        return entitiesByChunk;
    }

    public Map getTrackers() {
        return trackers;
    }

    public Set getPendingRemovals() {
        return pendingRemovals;
    }

    public Set getExcludedEntities() {
        return excludedEntities;
    }

    /**
     * Swaps the reference only. A set fetched earlier from getExcludedEntities no longer follows
     * this cache, and null is stored without a check.
     */
    public void setExcludedEntities(Set excludedEntities) {
        this.excludedEntities = excludedEntities;
    }

    public Map getViewersByEntity() {
        return viewersByEntity;
    }

    public String getWorldName() {
        return worldName;
    }

    public WorldServer getWorld() {
        return world;
    }
}
