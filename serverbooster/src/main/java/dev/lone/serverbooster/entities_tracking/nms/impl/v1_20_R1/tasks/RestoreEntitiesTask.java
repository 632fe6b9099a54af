/*
 * Periodically passes entities near players to EntitiesOptimizerProcess.trackEntity and
 * setEntityActive directly, bypassing its queues. For each configured, loaded world it gathers
 * server entities within tracking range of every player.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_20_R1.tasks;

import dev.lone.serverbooster.main.Config;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

import net.minecraft.server.level.ChunkProviderServer;
import net.minecraft.world.entity.Entity;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_20_R1.CraftWorld;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Execute on the main thread
 */
public class RestoreEntitiesTask extends BukkitRunnable {

    @Override
    public void run() {
        // The whole pass is skipped while a scheduler pass holds the running flag.
        if (EntitiesOptimizerScheduler.isRunning()) return;
        for (String worldName : Config.getWorlds()) {
            if (Bukkit.getWorld(worldName) == null) continue;
            restoreWorld(worldName);
        }
    }

    public void restoreWorld(String worldName) {
        World world = Bukkit.getWorld(worldName);
        if (world == null) return;

        ChunkProviderServer chunkProviderServer = ((CraftWorld) world).getHandle().k();

        int range = Config.getTrackingRange();
        for (Player bukkitPlayer : world.getPlayers()) {
            // Reflection errors are caught per player, so one failure skips only the rest of that
            // player's nearby entities.
            try {
                Collection nearbyEntities = EntitiesOptimizerScheduler.getNearbyEntities(
                        (CraftWorld) world, bukkitPlayer.getLocation(), range, range, range);
                // getNearbyEntities returns NMS entities

                for (Object _nmsEntity : nearbyEntities) {
                    Entity nmsEntity = (Entity) _nmsEntity;
                    if (!nmsEntity.valid) continue;
                    // Only entities passing the same dI() test as optimizeWorld are handled. The
                    // world name lets trackEntity find the provider through the world's cache, so
                    // a world without a cache is skipped there.
                    if (nmsEntity.dI() != chunkProviderServer.c()) continue;

                    EntitiesOptimizerProcess.getInstance().trackEntity(worldName, null, nmsEntity.af(), nmsEntity);
                    EntitiesOptimizerProcess.getInstance().setEntityActive(worldName, null, nmsEntity.af(), nmsEntity);
                }
            } catch (InvocationTargetException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

}
