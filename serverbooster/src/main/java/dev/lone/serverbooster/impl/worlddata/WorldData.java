/*
 * Holds one world's pending entity changes together with the server world they apply to.
 * TickManager's mark methods fill the queues, and its run pass drains and clears them.
 */
package dev.lone.serverbooster.impl.worlddata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.v1_14_R1.WorldServer;

/* Per-world queues of entities whose ticking, tracking and AI state is changed on the next pass,
plus the entities whose AI is currently disabled.
 */
public class WorldData
{
    /**
     * Taken from the server world at construction; TickManager uses it in its log messages.
     */
    private String worldName;
    private WorldServer worldServer;
    /**
     * Disable queues need only entity ids. The enable queues map each id to its entity because the
     * object has to be re-inserted.
     */
    private Set tickingToDisable = new HashSet<>();
    private Map tickingToEnable = new HashMap<>();
    private Set trackingToDisable = new HashSet<>();
    private Map trackingToEnable = new HashMap<>();
    /**
     * The AI maps hold Bukkit LivingEntity values keyed by entity id. aiDisabled persists across
     * passes, unlike the queues that run clears.
     */
    private Map aiToDisable = new HashMap<>();
    private Map aiToRestore = new HashMap<>();
    private Map aiDisabled = new HashMap<>();

    public WorldData(WorldServer worldServer)
    {
        this.worldName = worldServer.getWorld().getName();
        this.worldServer = worldServer;
    }

    public Set getTickingToDisable()
    {
        return tickingToDisable;
    }

    public Map getAiToRestore()
    {
        return aiToRestore;
    }

    public Map getAiToDisable()
    {
        return aiToDisable;
    }

    public Map getTickingToEnable()
    {
        return tickingToEnable;
    }

    public Set getTrackingToDisable()
    {
        return trackingToDisable;
    }

    public Map getTrackingToEnable()
    {
        return trackingToEnable;
    }

    public String getWorldName()
    {
        return worldName;
    }

    public WorldServer getWorldServer()
    {
        return worldServer;
    }

    public Map getAiDisabled()
    {
        return aiDisabled;
    }
}
