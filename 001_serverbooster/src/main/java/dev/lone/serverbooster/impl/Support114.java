package dev.lone.serverbooster.impl;

import dev.lone.serverbooster.Utils.ListenerRegistry;
import dev.lone.serverbooster.config.EntityOptimizeConfig;
import dev.lone.serverbooster.core.TrackingMode;
import dev.lone.serverbooster.impl.ticking.EntityOptimizeTask;
import dev.lone.serverbooster.impl.ticking.NearbyEntityTask;
import dev.lone.serverbooster.impl.ticking.TickManager;
import dev.lone.serverbooster.impl.worlddata.WorldData;
import dev.lone.serverbooster.support.TickSupport;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import net.minecraft.server.v1_14_R1.ChunkProviderServer;
import net.minecraft.server.v1_14_R1.MinecraftServer;
import net.minecraft.server.v1_14_R1.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_14_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_14_R1.entity.CraftEntity;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.plugin.Plugin;

public class Support114 implements TickSupport, Listener
{
    public Support114(Plugin plugin)
    {
        // Registration happens in the constructor so chunk unload events are handled as soon as
        // the support object exists.
        ListenerRegistry.register(this, plugin);
    }

    @Override
    public void startTasks(Plugin plugin)
    {
        // Each timer uses the same value for delay and period, so the first run comes one full
        // period after start.
        new EntityOptimizeTask(TrackingMode.TPS).runTaskTimer(plugin, EntityOptimizeConfig.getTpsUntrackTicks(), EntityOptimizeConfig.getTpsUntrackTicks());
        new EntityOptimizeTask(TrackingMode.ALWAYS).runTaskTimer(plugin, EntityOptimizeConfig.getAlwaysUntrackTicks(), EntityOptimizeConfig.getAlwaysUntrackTicks());
        // Starts one tick after the always-untrack task first runs, then repeats at the configured
        // check frequency.
        new NearbyEntityTask().runTaskTimer(plugin, EntityOptimizeConfig.getAlwaysUntrackTicks() + 1, EntityOptimizeConfig.getCheckFrequency());
    }

    @Override
    public void loadWorlds()
    {
        // Only configured worlds get a WorldData; names of worlds that are not loaded are skipped.
        for (String s : (List<String>) EntityOptimizeConfig.getWorlds())
        {
            if (Bukkit.getWorld(s) == null)
            {
                continue;
            }
            TickManager.getInstance().getWorlds().put(s, new WorldData(((CraftWorld)Bukkit.getWorld(s)).getHandle()));
        }
    }

    @EventHandler
    @Override
    public void onChunkUnload(ChunkUnloadEvent event)
    {
        unloadChunk(event.getChunk());
    }

    @Override
    public void unloadChunk(Chunk chunk)
    {
        TickManager.getInstance().enableAiInChunk(chunk);
    }

    @Override
    public void restoreEntities()
    {
        for (World world : Bukkit.getWorlds())
        {
            for (Entity entity : world.getEntities())
            {
                try
                {
                    // Passing null for the provider or server makes TickManager look it up from
                    // the world name.
                    TickManager.getInstance().addTrackedEntity(world.getName(), null, entity.getEntityId(), ((CraftEntity)entity).getHandle());
                    TickManager.getInstance().addTickingEntity(world.getName(), null, entity.getEntityId(), ((CraftEntity)entity).getHandle());
                }
                catch (InvocationTargetException | IllegalAccessException e)
                {
                    e.printStackTrace();
                }
                // AI is only restored for entities recorded as AI-disabled; others are left
                // unchanged.
                if (entity instanceof LivingEntity)
                {
                    TickManager.getInstance().restoreAi((LivingEntity)entity);
                }
            }
        }
    }

    @Override
    public void suspendEntities()
    {
        for (World bWorld : Bukkit.getWorlds())
        {
            // Every loaded world must have a WorldData, otherwise this throws a
            // NullPointerException.
            WorldData dataWorld = (WorldData)TickManager.getInstance().getWorlds().get(bWorld.getName());
            WorldServer world = dataWorld.getWorldServer();
            ChunkProviderServer tracker = world.getChunkProvider();

            // Changes are queued first, then applied right away instead of waiting for the next
            // TickManager pass.
            EntityOptimizeTask.optimizeWorld(bWorld.getName());
            TickManager.getInstance().disableTracking(dataWorld, tracker);
            TickManager.getInstance().disableTicking(dataWorld, world);
            TickManager.getInstance().disableAi(dataWorld);
        }
    }

    @Override
    public double getTps()
    {
        // Index 0 of recentTps holds the shortest averaging window.
        return (double)MinecraftServer.getServer().recentTps[0];
    }
}
