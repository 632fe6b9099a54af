/*
 * Implements the INms operations for this server version on top of the shared
 * EntitiesOptimizerProcess singleton and the tasks package. register starts two
 * EntitiesOptimizerScheduler timers, one in TPS mode and one in ALWAYS mode, plus a
 * RestoreEntitiesTask. initialize and enableWorld fill the process's per-world EntitiesWorldCache
 * map, which optimizeNow, the tasks and the restore helpers then read. A listed world must have
 * been enabled before optimizeNow reaches it, because optimizeNow reads that world's cache. The
 * other methods restore tracking and AI in bulk, read the TPS and reach into server entities for
 * awareness, translation keys and names.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_18_R2;

import dev.lone.serverbooster.Main;
import dev.lone.serverbooster.entities_tracking.nms.EntitiesWorldCache;
import dev.lone.serverbooster.entities_tracking.nms.INms;
import dev.lone.serverbooster.entities_tracking.nms.impl.v1_18_R2.tasks.EntitiesOptimizerProcess;
import dev.lone.serverbooster.entities_tracking.nms.impl.v1_18_R2.tasks.EntitiesOptimizerScheduler;
import dev.lone.serverbooster.entities_tracking.nms.impl.v1_18_R2.tasks.RestoreEntitiesTask;
import dev.lone.serverbooster.main.Config;
import dev.lone.serverbooster.main.ListenerRegistrar;
import dev.lone.serverbooster.main.PluginUtils;
import dev.lone.serverbooster.main.OptimizerMode;

import java.lang.reflect.InvocationTargetException;

import lonelibs.net.kyori.adventure.platform.bukkit.MinecraftComponentSerializer;
import lonelibs.net.kyori.adventure.text.Component;

import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkProviderServer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.EntityInsentient;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_18_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_18_R2.util.CraftMagicNumbers;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

public class NMSHandler implements INms, Listener
{
    public NMSHandler(Plugin plugin) {
        ListenerRegistrar.registerListener(this, plugin);
    }

    /**
     * Each optimizer timer uses its interval as both delay and period, so its first run comes one
     * full interval after scheduling. Main.syncScheduling decides whether both run on the main thread
     * or asynchronously.
     */
    @Override public void register(Plugin plugin) {
        if (Main.syncScheduling) {
            new EntitiesOptimizerScheduler(OptimizerMode.TPS).runTaskTimer(plugin, Config.getUntrackTpsTicks(), Config.getUntrackTpsTicks());
            new EntitiesOptimizerScheduler(OptimizerMode.ALWAYS).runTaskTimer(plugin, Config.getUntrackAlwaysTicks(), Config.getUntrackAlwaysTicks());
        } else {
            new EntitiesOptimizerScheduler(OptimizerMode.TPS).runTaskTimerAsynchronously(plugin, Config.getUntrackTpsTicks(), Config.getUntrackTpsTicks());
            new EntitiesOptimizerScheduler(OptimizerMode.ALWAYS).runTaskTimerAsynchronously(plugin, Config.getUntrackAlwaysTicks(), Config.getUntrackAlwaysTicks());
        }
        
        (new RestoreEntitiesTask()).runTaskTimer(plugin, Config.getUntrackAlwaysTicks()+1, Config.getCheckFrequency());
    }
    
    @Override public void initialize() {
        // Only configured worlds that are loaded at this moment get a cache; enableWorld returns
        // silently for the rest.
        for (String worldName : Config.getWorlds()) {
            enableWorld(worldName);
        }
    }
    @Override public void enableWorld(String worldName) {
        if (Bukkit.getWorld(worldName) == null) {
            return;
        }
        
        // put replaces any cache already stored under the same name, which drops that cache's
        // queued entries.
        EntitiesOptimizerProcess.getInstance().getData().put(worldName, new EntitiesWorldCache(((CraftWorld)Bukkit.getWorld(worldName)).getHandle(), worldName));
    }
    @Override public void disableWorld(String worldName)
    {
        // Once its cache is gone, the process timer no longer handles the world, and
        // restoreTracking with a null provider returns early for it.
        EntitiesOptimizerProcess.getInstance().getData().remove(worldName);
    }

    @Override public  void trackAllWorlds()
    {
        // Only delegates to handleUnload for each loaded world; handleUnload skips unlisted worlds
        // itself.
        for (World w : Bukkit.getWorlds()) {
            handleUnload(w);
        }
    }

    @Override public void handleUnload(World w)
    {
        if (!Config.isWorldListed(w.getName())) {
            return;
        }
        for (org.bukkit.entity.Entity entity : w.getEntities()) {
            try
            {
                // Both calls get a null server, so restoreTracking resolves the chunk provider
                // from the world's cache and does nothing if there is none. Failures are swallowed
                // so the loop goes on; if restoreTracking throws, restoreTicking is skipped for
                // that entity.
                EntitiesOptimizerProcess.getInstance().restoreTracking(w.getName(), null, entity.getEntityId(), ((CraftEntity)entity).getHandle());
                EntitiesOptimizerProcess.getInstance().restoreTicking(w.getName(), null, entity.getEntityId(), ((CraftEntity)entity).getHandle());
            }
            catch (NullPointerException e)
            {
            }
            catch (IllegalAccessException | InvocationTargetException e)
            {
            }
            
        }
    }

    @Override public void unfreezeAllWorlds()
    {
        for (World w : Bukkit.getWorlds()) {
            fixAi(w);
        }
    }

    @Override public void fixAi(World w)
    {
        if (!Config.isWorldListed(w.getName())) {
            return;
        }
        for (LivingEntity entity : w.getLivingEntities()) {
            // Only entities that PluginUtils reports as frozen are touched: their AI is switched
            // back on, then their frozen mark is cleared.
            if (PluginUtils.isFrozen(entity)) {
                entity.setAI(true);
                PluginUtils.unfreeze(entity);
            }
        }
    }

    @Override public int optimizeNow()
    {
        // Sums the counts that optimizeWorld returns for each listed world, e.g. 12 and 3 give 15.
        int totalTracking = 0;
        for (World w : Bukkit.getWorlds()) {
            if (!Config.isWorldListed(w.getName())) {
                continue;
            }
            
            EntitiesWorldCache cache = (EntitiesWorldCache) EntitiesOptimizerProcess.getInstance().getData().get(w.getName());
            WorldServer worldServer = (WorldServer) cache.getWorldServer();
            ChunkProviderServer chunkServer = worldServer.k();
            
            // Queuing has to come before the two disable calls, because those calls read and then
            // clear the queues filled here. The disables take effect now instead of on the process
            // timer, while enable queues are left for the timer.
            totalTracking += EntitiesOptimizerScheduler.optimizeWorld(w.getName());
            EntitiesOptimizerProcess.getInstance().disableTicking(cache, worldServer);
            EntitiesOptimizerProcess.getInstance().disableTracking(cache, chunkServer);
        }
        return totalTracking;
    }

    @Override public double getTps()
    {
        // Reads the same recentTps entry that EntitiesOptimizerScheduler compares with the TPS
        // threshold.
        return MinecraftServer.getServer().recentTps[0];
    }

    @Override public boolean isAware(Entity entity)
    {
        // Only EntityInsentient handles have the aware flag, and every other entity counts as
        // aware. This matches disableTicking, which clears aware only on EntityInsentient.
        net.minecraft.world.entity.Entity handle = ((CraftEntity) entity).getHandle();
        if (handle instanceof EntityInsentient) {
            return ((EntityInsentient) handle).aware;
        } else {
            return true;
        }
    }

    @Override
    public String getTranslationKey(Material material) {
        // Blocks and items get their keys from different server objects, so isBlock decides which
        // lookup runs.
        return material.isBlock() ? CraftMagicNumbers.getBlock(material).h() : CraftMagicNumbers.getItem(material).a();
    }

    /**
     * MinecraftComponentSerializer converts the Adventure component to the server's chat component
     * type before it is set on the handle.
     */
    @Override
    public void setCustomName(Entity entity, Component component) {
        ((CraftEntity) entity).getHandle().a((IChatBaseComponent) MinecraftComponentSerializer.get().serialize(component));

    }
}
