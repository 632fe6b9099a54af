// Stand-in for the Bukkit API's World: the members the plugin calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();

    UUID getUID();

    List<Entity> getEntities();

    List<LivingEntity> getLivingEntities();

    List<Player> getPlayers();

    Chunk[] getLoadedChunks();

    Chunk getChunkAt(int x, int z);

    boolean isChunkLoaded(int x, int z);

    Block getBlockAt(int x, int y, int z);

    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);

    Entity spawnEntity(Location location, EntityType type);

    Item dropItem(Location location, ItemStack item);

    boolean hasStorm();

    void setTicksPerAnimalSpawns(int ticks);

    void setTicksPerMonsterSpawns(int ticks);

    long getTicksPerAnimalSpawns();

    long getTicksPerMonsterSpawns();
}
