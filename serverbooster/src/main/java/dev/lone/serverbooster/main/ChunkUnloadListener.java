/*
 * Trims each chunk's entities down to per-rule limits when a chunk unloads in an enabled world,
 * and across every loaded chunk when cleanLoadedChunks is called. The constructor registers the
 * listener, so creating an instance is enough to activate it.
 */
package dev.lone.serverbooster.main;

import dev.lone.serverbooster.EntityUtil;
import dev.lone.serverbooster.Main;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkUnloadEvent;

public class ChunkUnloadListener implements Listener
{
    private final Main plugin = Main.instance;

    public ChunkUnloadListener()
    {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * HIGHEST priority with ignoreCancelled means this runs after lower-priority handlers and is
     * skipped once the unload has been cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChunkUnload(ChunkUnloadEvent e)
    {
        if (!EntityUtil.isWorldEnabled(e.getWorld())) return;
        cleanChunk(e.getChunk());
    }

    // Removes entities exceeding the per-chunk limit of their rule
    private void cleanChunk(Chunk chunk)
    {
        Map<String, Integer> countEntitiesPerRuleName = new HashMap<>();
        for (Entity entity : chunk.getEntities())
        {
            // Dead, non-removable, villager, special-mob and ignored-type entities are skipped
            // before counting, so they never use up a rule's quota.
            if (entity.isDead() || !EntityUtil.isRemovable(entity) || entity instanceof Villager) continue;
            if (EntityUtil.isSpecialMob(entity))
            {
                if (plugin.getEntityRules().isLogEnabled())
                    plugin.getLogger().info("Special mob exempted from removal: " + EntityUtil.describe(entity));
                continue;
            }
            if (plugin.getEntityRules().getIgnoredTypes().contains(entity.getType())) continue;

            TrackedEntityRule typeRules = plugin.getEntityRules().getRule(entity);
            String ruleName = typeRules.getName();
            int maxEntitiesPerChunk = typeRules.getMaxPerChunk();
            Integer counts = countEntitiesPerRuleName.get(ruleName);
            if (counts == null)
                counts = 1;
            else counts++;
            countEntitiesPerRuleName.put(ruleName, counts);

            // A limit of -1 turns removal off; otherwise the first maxPerChunk matches in
            // getEntities order survive. With a limit of 2, the third and fourth entities of a
            // rule reach counts 3 and 4 and are removed. A limit of 0 removes every match.
            if (maxEntitiesPerChunk > -1 && counts > maxEntitiesPerChunk)
            {
                entity.remove();
                if (plugin.getEntityRules().isLogEnabled())
                    plugin.getLogger().info("Chunk unload removed: " + EntityUtil.describe(entity));
            }
        }
    }

    public void cleanLoadedChunks()
    {
        // Unlike onChunkUnload, this does not check isWorldEnabled, so chunks in every world are
        // processed.
        for (World world : plugin.getServer().getWorlds())
        {
            Chunk[] chunks = world.getLoadedChunks();
            for (Chunk chunk : chunks)
            {
                cleanChunk(chunk);
            }
        }
    }
}
