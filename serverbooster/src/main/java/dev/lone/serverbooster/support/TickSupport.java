/*
 * Declares what a ticking backend offers: starting tasks, loading worlds, handling chunk unloads,
 * restoring or suspending entities, and reporting TPS.
 */
package dev.lone.serverbooster.support;

import org.bukkit.Chunk;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.plugin.Plugin;

public interface TickSupport
{
    void startTasks(Plugin plugin);
    void loadWorlds();
    void onChunkUnload(ChunkUnloadEvent event);
    void unloadChunk(Chunk chunk);
    void restoreEntities();
    void suspendEntities();
    double getTps();
}
