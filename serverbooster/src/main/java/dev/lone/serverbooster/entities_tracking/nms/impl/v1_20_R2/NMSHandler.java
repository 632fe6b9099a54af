/*
 * Starts three repeating tasks, keeps EntitiesOptimizerProcess's per-world cache map in step with
 * the configured worlds, and offers bulk actions that apply or undo optimization across all loaded
 * worlds. Scans by EntitiesOptimizerScheduler only queue work into a world's EntitiesWorldCache.
 * The process or optimizeNow applies that work, and RestoreEntitiesTask undoes it near players. A
 * world must pass through enableWorld before scans can queue work for it or restoreTracking can
 * find its chunk provider, since both return early without its cache.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_20_R2;

import dev.lone.serverbooster.Main;
import dev.lone.serverbooster.entities_tracking.nms.EntitiesWorldCache;
import dev.lone.serverbooster.entities_tracking.nms.INms;
import dev.lone.serverbooster.entities_tracking.nms.impl.v1_20_R2.tasks.EntitiesOptimizerProcess;
import dev.lone.serverbooster.entities_tracking.nms.impl.v1_20_R2.tasks.EntitiesOptimizerScheduler;
import dev.lone.serverbooster.entities_tracking.nms.impl.v1_20_R2.tasks.RestoreEntitiesTask;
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
import org.bukkit.craftbukkit.v1_20_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R2.util.CraftMagicNumbers;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/**
 * Bukkit-facing entry point for this server version; wires the optimizer tasks and world data
 * together.
 */
public class NMSHandler implements INms, Listener
{
    public NMSHandler(Plugin plugin)
    {
        ListenerRegistrar.registerListener(this, plugin);
    }

    /**
     * Each scan mode gets its own scheduler whose initial delay equals its period. The schedulers
     * run on the main thread when Main.syncScheduling is set and asynchronously otherwise. Both
     * share the scheduler's static running flag, so a run that starts while the other mode's scan
     * is active returns at once.
     */
    @Override
    public void register(Plugin plugin)
    {
        if (Main.syncScheduling) {
            new EntitiesOptimizerScheduler(OptimizerMode.TPS).runTaskTimer(plugin, Config.getUntrackTpsTicks(), Config.getUntrackTpsTicks());
            new EntitiesOptimizerScheduler(OptimizerMode.ALWAYS).runTaskTimer(plugin, Config.getUntrackAlwaysTicks(), Config.getUntrackAlwaysTicks());
        } else {
            new EntitiesOptimizerScheduler(OptimizerMode.TPS).runTaskTimerAsynchronously(plugin, Config.getUntrackTpsTicks(), Config.getUntrackTpsTicks());
            new EntitiesOptimizerScheduler(OptimizerMode.ALWAYS).runTaskTimerAsynchronously(plugin, Config.getUntrackAlwaysTicks(), Config.getUntrackAlwaysTicks());
        }
        // Restores always run on the main thread, starting one tick after the first ALWAYS scan.
        // With getUntrackAlwaysTicks() at 200, the first restore comes at tick 201, then repeats
        // every getCheckFrequency() ticks.
        new RestoreEntitiesTask().runTaskTimer(plugin, Config.getUntrackAlwaysTicks() + 1, Config.getCheckFrequency());
    }

    @Override
    public void initialize()
    {
        // Configured worlds that are not loaded yet are skipped by enableWorld, so they get no
        // cache until enableWorld is called for them again.
        for (String worldName : Config.getWorlds()) {
            enableWorld(worldName);
        }
    }

    @Override
    public void enableWorld(String worldName)
    {
        if (Bukkit.getWorld(worldName) == null) {
            return;
        }
        EntitiesOptimizerProcess.getInstance().getData().put(
                worldName, new EntitiesWorldCache(((CraftWorld) Bukkit.getWorld(worldName)).getHandle(), worldName));
    }

    @Override
    public void disableWorld(String worldName)
    {
        // Dropping the cache makes disableTracking and disableTicking ignore the world, and work
        // already queued in it is never applied, because the process pass iterates only cached
        // worlds.
        EntitiesOptimizerProcess.getInstance().getData().remove(worldName);
    }

    @Override
    public void trackAllWorlds()
    {
        // Delegates to handleUnload, which restores both tracking and ticking of every entity in
        // each listed world.
        for (World world : Bukkit.getWorlds()) {
            handleUnload(world);
        }
    }

    @Override
    public void handleUnload(World world)
    {
        if (!Config.isWorldListed(world.getName())) {
            return;
        }
        for (Entity entity : world.getEntities()) {
            // Failures are swallowed per entity, so one entity that throws does not stop the rest
            // of the world.
            try {
                // A null chunk provider makes restoreTracking fetch one through the world's cache;
                // a world without a cache gets only its ticking restored.
                EntitiesOptimizerProcess.getInstance().restoreTracking(world.getName(), (ChunkProviderServer) null, entity.getEntityId(), ((CraftEntity) entity).getHandle());
                EntitiesOptimizerProcess.getInstance().restoreTicking(world.getName(), (WorldServer) null, entity.getEntityId(), ((CraftEntity) entity).getHandle());
            } catch (NullPointerException | IllegalAccessException | InvocationTargetException ignored) {
            }
        }
    }

    @Override
    public void unfreezeAllWorlds()
    {
        for (World world : Bukkit.getWorlds()) {
            fixAi(world);
        }
    }

    @Override
    public void fixAi(World world)
    {
        if (!Config.isWorldListed(world.getName())) {
            return;
        }
        // Only entities that PluginUtils reports as frozen get AI switched on and the mark
        // removed; all others keep their current AI setting.
        for (LivingEntity entity : world.getLivingEntities()) {
            if (PluginUtils.isFrozen(entity)) {
                entity.setAI(true);
                PluginUtils.unfreeze(entity);
            }
        }
    }

    @Override
    public int optimizeNow()
    {
        int total = 0;
        for (World world : Bukkit.getWorlds()) {
            if (!Config.isWorldListed(world.getName())) {
                continue;
            }
            // Every listed world must already have a cache from enableWorld, since the cache is
            // dereferenced directly. The world is scanned first, and then its disable queues are
            // applied at once instead of waiting for the process pass. Enable queues are left for
            // that pass.
            EntitiesWorldCache cache = EntitiesOptimizerProcess.getInstance().getData().get(world.getName());
            WorldServer worldServer = (WorldServer) cache.getWorldServer();
            ChunkProviderServer chunkProvider = worldServer.k();
            // Sums the queued counts of all listed worlds; for example, 12 in one world and 30 in
            // another returns 42.
            total += EntitiesOptimizerScheduler.optimizeWorld(world.getName());
            EntitiesOptimizerProcess.getInstance().disableTickingEntities(cache, worldServer);
            EntitiesOptimizerProcess.getInstance().disableTrackingEntities(cache, chunkProvider);
        }
        return total;
    }

    @Override
    public double getTps()
    {
        // Reads the first entry of the server's recentTps array, the same value the TPS scan mode
        // compares with its threshold.
        return MinecraftServer.getServer().recentTps[0];
    }

    @Override
    public boolean isAware(Entity entity)
    {
        // Only EntityInsentient handles carry the aware flag read here; every other entity counts
        // as aware.
        if (entity instanceof CraftEntity && ((CraftEntity) entity).getHandle() instanceof EntityInsentient) {
            return ((EntityInsentient) ((CraftEntity) entity).getHandle()).aware;
        }
        return true;
    }

    @Override
    public String getTranslationKey(Material material)
    {
        // Block materials go through the block lookup and all others through the item lookup.
        if (material.isBlock()) {
            return CraftMagicNumbers.getBlock(material).f();
        }
        return CraftMagicNumbers.getItem(material).a();
    }

    /**
     * Converts the Adventure component to the server's IChatBaseComponent with
     * MinecraftComponentSerializer before passing it to b on the entity handle.
     */
    @Override
    public void setCustomName(Entity entity, Component customName)
    {
        ((CraftEntity)entity).getHandle().b((IChatBaseComponent)MinecraftComponentSerializer.get().serialize(customName));
    }
}
