// Stand-in for the Bukkit API's World: the members the plugin calls.
package org.bukkit;

public interface World {
    String getName();

    Chunk[] getLoadedChunks();

    void setTicksPerAnimalSpawns(int ticks);

    void setTicksPerMonsterSpawns(int ticks);
}
