/*
 * Connects the entity optimizer to the server. It starts the optimizer and restore timers, and it
 * creates or drops the per-world caches that EntitiesOptimizerProcess keeps by world name. It also
 * offers bulk operations that re-track, re-activate or optimize every listed world. Disabling
 * entities takes two steps: EntitiesOptimizerScheduler.optimizeWorld only queues entities into a
 * world's cache, and the process's disable methods apply those queues. optimizeNow does both steps
 * in one call. The queue methods ignore a world with no cache, so enableWorld must run for a world
 * before its entities can be optimized.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_19_R3;

import dev.lone.serverbooster.Main;
import dev.lone.serverbooster.entities_tracking.nms.EntitiesWorldCache;
import dev.lone.serverbooster.entities_tracking.nms.INms;
import dev.lone.serverbooster.entities_tracking.nms.impl.v1_19_R3.tasks.EntitiesOptimizerProcess;
import dev.lone.serverbooster.entities_tracking.nms.impl.v1_19_R3.tasks.EntitiesOptimizerScheduler;
import dev.lone.serverbooster.entities_tracking.nms.impl.v1_19_R3.tasks.RestoreEntitiesTask;
import dev.lone.serverbooster.main.Config;
import dev.lone.serverbooster.main.ListenerRegistrar;
import dev.lone.serverbooster.main.PluginUtils;
import dev.lone.serverbooster.main.OptimizerMode;

import java.lang.reflect.InvocationTargetException;

import lonelibs.net.kyori.adventure.platform.bukkit.MinecraftComponentSerializer;
import lonelibs.net.kyori.adventure.text.Component;

import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.server.level.ChunkProviderServer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.EntityInsentient;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_19_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_19_R3.util.CraftMagicNumbers;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

public class NMSHandler implements INms, Listener
{
    public NMSHandler(Plugin plugin)
    {
        ListenerRegistrar.registerListener(this, plugin);
    }

    @Override
    public void register(Plugin plugin)
    {
        // Main.syncScheduling decides whether both optimizer timers run on the main thread or on
        // Bukkit's async scheduler. Each timer's first delay equals its period, e.g.
        // untrackTpsTicks 200 gives a first pass after 200 ticks and then one every 200.
        if (Main.syncScheduling)
        {
            new EntitiesOptimizerScheduler(OptimizerMode.TPS).runTaskTimer(plugin, Config.getUntrackTpsTicks(),
                    Config.getUntrackTpsTicks());
            new EntitiesOptimizerScheduler(OptimizerMode.ALWAYS).runTaskTimer(plugin, Config.getUntrackAlwaysTicks(),
                    Config.getUntrackAlwaysTicks());
        }
        else
        {
            new EntitiesOptimizerScheduler(OptimizerMode.TPS).runTaskTimerAsynchronously(plugin,
                    Config.getUntrackTpsTicks(), Config.getUntrackTpsTicks());
            new EntitiesOptimizerScheduler(OptimizerMode.ALWAYS).runTaskTimerAsynchronously(plugin,
                    Config.getUntrackAlwaysTicks(), Config.getUntrackAlwaysTicks());
        }
        // The restore task always runs on the main thread. It starts one tick after the first
        // ALWAYS pass could run, e.g. untrackAlwaysTicks 600 gives a first delay of 601, and then
        // repeats every checkFrequency ticks.
        new RestoreEntitiesTask().runTaskTimer(plugin, Config.getUntrackAlwaysTicks() + 1, Config.getCheckFrequency());

    }

    @Override
    public void initialize()
    {
        for (String worldName : Config.getWorlds())
            enableWorld(worldName);
    }

    @Override
    public void enableWorld(String worldName)
    {
        // An unloaded world gets no cache, so it stays outside the optimizer until it is enabled
        // again after loading.
        if (Bukkit.getWorld(worldName) == null)
            return;
        EntitiesOptimizerProcess.getInstance().getData().put(worldName,
                new EntitiesWorldCache(((CraftWorld) Bukkit.getWorld(worldName)).getHandle(), worldName));
    }

    @Override
    public void disableWorld(String worldName)
    {
        EntitiesOptimizerProcess.getInstance().getData().remove(worldName);
    }

    @Override
    public void trackAllWorlds()
    {
        // handleUnload re-tracks and re-activates every entity of a listed world, so this loop
        // restores all worlds to normal.
        for (World world : Bukkit.getWorlds())
        {
            handleUnload(world);
        }
    }

    @Override
    public void handleUnload(World world)
    {
        if (!Config.isWorldListed(world.getName()))
            return;
        for (Entity bukkitEntity : world.getEntities())
        {
            try
            {
                // A null chunk provider makes trackEntity look it up from the world's cache. If
                // the world has no cache, tracking is skipped, but activateEntity below still
                // restores ticking.
                EntitiesOptimizerProcess.getInstance().trackEntity(world.getName(), null, bukkitEntity.getEntityId(),
                        ((CraftEntity) bukkitEntity).getHandle());
                EntitiesOptimizerProcess.getInstance().activateEntity(world.getName(), null,
                        bukkitEntity.getEntityId(), ((CraftEntity) bukkitEntity).getHandle());
            }
            catch (NullPointerException | IllegalAccessException | InvocationTargetException e)
            {
                // A failure on one entity skips only that entity, and the loop goes on with the
                // rest.
                continue;
            }
        }
    }

    @Override
    public void unfreezeAllWorlds()
    {
        for (World world : Bukkit.getWorlds())
        {
            fixAi(world);
        }
    }

    @Override
    public void fixAi(World world)
    {
        if (!Config.isWorldListed(world.getName()))
            return;
        for (LivingEntity entity : world.getLivingEntities())
        {
            // Only entities that PluginUtils marks as frozen get their AI turned back on, and they
            // are then unmarked.
            if (PluginUtils.isFrozen(entity))
            {
                entity.setAI(true);
                PluginUtils.unfreeze(entity);
            }
        }
    }

    @Override
    public int optimizeNow()
    {
        int count = 0;
        for (World world : Bukkit.getWorlds())
        {
            if (!Config.isWorldListed(world.getName()))
                continue;
            // Each listed world needs a cache from enableWorld before this runs, because the
            // cache's world server is read directly. count sums, over all listed worlds, the
            // entities queued for untracking.
            EntitiesWorldCache worldCache = EntitiesOptimizerProcess.getInstance().getData()
                    .get(world.getName());
            WorldServer worldServer = (WorldServer) worldCache.getWorldServer();
            ChunkProviderServer cps = worldServer.k();
            count += EntitiesOptimizerScheduler.optimizeWorld(world.getName());
            
            // Apply the queued changes right away
            EntitiesOptimizerProcess.getInstance().disableTicking(worldCache, worldServer);
            // Only the disable queues are applied here. Queued enables wait for the next process
            // pass.
            EntitiesOptimizerProcess.getInstance().disableTracking(worldCache, cps);
        }
        return count;
    }

    @Override
    public double getTps()
    {
        // Reports the first entry of the server's recentTps array, the same value that the
        // TPS-mode scheduler compares with its threshold.
        return net.minecraft.server.MinecraftServer.getServer().recentTps[0];
    }

    @Override
    public boolean isAware(org.bukkit.entity.Entity bukkitEntity)
    {
        net.minecraft.world.entity.Entity entity = ((CraftEntity) bukkitEntity).getHandle();
        // Only EntityInsentient entities carry the aware flag, and every other entity counts as
        // aware.
        if (entity instanceof EntityInsentient)
            return ((EntityInsentient) entity).aware;
        return true;
    }

    @Override
    public String getTranslationKey(Material material)
    {
        // Blocks and items go through different CraftMagicNumbers lookups, so the key comes from
        // whichever object matches the material.
        if (material.isBlock())
            return CraftMagicNumbers.getBlock(material).h();
        else
            return CraftMagicNumbers.getItem(material).a();
    }

    /**
     * MinecraftComponentSerializer turns the Adventure component into an IChatBaseComponent before
     * it is passed to the entity's b method.
     */
    @Override
    public void setCustomName(org.bukkit.entity.Entity bukkitEntity, Component component)
    {
        ((CraftEntity) bukkitEntity).getHandle()
                .b((IChatBaseComponent) MinecraftComponentSerializer.get().serialize(component));
    }
}
