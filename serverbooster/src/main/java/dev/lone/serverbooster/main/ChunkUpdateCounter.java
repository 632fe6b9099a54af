/*
 * Counts events for one chunk in one-minute windows and keeps the highest count of any finished
 * window, together with the chunk's world name and the block position of its corner at y 0.
 */
package dev.lone.serverbooster.main;

import org.bukkit.Chunk;
import org.bukkit.util.Vector;

public class ChunkUpdateCounter
{
    private Vector origin;
    private String worldName;
    private long windowStart;
    private int count;
    private int maxCount;

    public ChunkUpdateCounter(Chunk chunk)
    {
        this.origin = new Vector(chunk.getBlock(0, 0, 0).getX(),
                0,
                chunk.getBlock(0, 0, 0).getZ());
        this.worldName = chunk.getWorld().getName();
    }

    public void recordUpdate()
    {
        // windowStart starts at 0, so the first call always opens a window and count becomes 1. A
        // window's count enters maxCount only when a call arrives more than 60000 ms after that
        // window began; until then getMaxCount does not include it.
        long currentTime = System.currentTimeMillis();
        // Reset count if more than 1 minute passed since windowStart
        if (currentTime - windowStart > 60_000)
        {
            if (count > maxCount)
            {
                maxCount = count;
            }
            windowStart = currentTime;
            count = 0;
        }
        count++;
    }

    public int getMaxCount()
    {
        return maxCount;
    }

    public void reset()
    {
        // Only the peak is cleared; the open window and its count carry on.
        maxCount = 0;
    }

    public Vector getOrigin()
    {
        return origin;
    }

    public String getCoords()
    {
        return ((int) origin.getX()) + " " + ((int) origin.getY()) + " " + ((int) origin.getZ());
    }

    public String getWorldName()
    {
        return worldName;
    }
}
