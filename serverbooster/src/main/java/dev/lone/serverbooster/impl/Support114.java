/*
 * Connects the plugin's version-independent INms calls to Minecraft 1.14 server internals, keeping
 * one WorldData per configured world inside the TickManager singleton. register starts the
 * periodic tasks that choose entities to optimize. initialize and enableWorld create the WorldData
 * entries those tasks read. optimizeNow, fixAi and handleUnload apply or undo changes at once
 * instead of waiting for TickManager's next pass. The instance also listens for chunk unloads so
 * that entities leaving memory get their AI back first.
 */
package dev.lone.serverbooster.impl;

import dev.lone.serverbooster.main.ListenerRegistrar;
import dev.lone.serverbooster.main.Config;
import dev.lone.serverbooster.main.OptimizerMode;
import dev.lone.serverbooster.main.PluginUtils;
import dev.lone.serverbooster.impl.ticking.EntityOptimizeTask;
import dev.lone.serverbooster.impl.ticking.NearbyEntityTask;
import dev.lone.serverbooster.impl.ticking.TickManager;
import dev.lone.serverbooster.impl.worlddata.WorldData;
import dev.lone.serverbooster.entities_tracking.nms.INms;

import java.lang.reflect.InvocationTargetException;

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

public class Support114 implements INms, Listener
{
    public Support114(Plugin plugin)
    {
        // The listener is registered at construction, so onChunkUnload is active before register
        // or initialize run.
        ListenerRegistrar.registerListener(this, plugin);
    }

    @Override
    public void register(Plugin plugin)
    {
        // Each task waits one full period before its first run. With a period of 200 ticks, for
        // example, it first runs at tick 200 and then every 200 ticks.
        new EntityOptimizeTask(OptimizerMode.TPS).runTaskTimer(plugin, Config.getUntrackTpsTicks(), Config.getUntrackTpsTicks());
        new EntityOptimizeTask(OptimizerMode.ALWAYS).runTaskTimer(plugin, Config.getUntrackAlwaysTicks(), Config.getUntrackAlwaysTicks());
        // Starts one tick after the first ALWAYS run, then repeats at the configured check
        // frequency.
        new NearbyEntityTask().runTaskTimer(plugin, Config.getUntrackAlwaysTicks() + 1, Config.getCheckFrequency());
    }

    @Override
    public void initialize()
    {
        for (String s : Config.getWorlds())
        {
            // Configured worlds that are not loaded get no WorldData here; enableWorld can add
            // them later.
            if (Bukkit.getWorld(s) == null)
            {
                continue;
            }
            TickManager.getInstance().getWorlds().put(s, new WorldData(((CraftWorld)Bukkit.getWorld(s)).getHandle()));
        }
    }

    @Override
    public void enableWorld(String worldName)
    {
        // put replaces any existing WorldData for this name, which discards its pending queues and
        // its record of AI-disabled entities.
        if (Bukkit.getWorld(worldName) != null)
            TickManager.getInstance().getWorlds().put(worldName, new WorldData(((CraftWorld) Bukkit.getWorld(worldName)).getHandle()));
    }

    @Override
    public void disableWorld(String worldName)
    {
        TickManager.getInstance().getWorlds().remove(worldName);
    }

    @Override
    public void unfreezeAllWorlds()
    {
        for (World world : Bukkit.getWorlds())
            fixAi(world);
    }

    @Override
    public void fixAi(World world)
    {
        // Unlisted worlds are left untouched. restoreAi reads this world's WorldData, so a listed
        // world is expected to be registered in TickManager.
        if (!Config.isWorldListed(world.getName())) return;
        for (LivingEntity entity : world.getLivingEntities())
        {
            // AI this optimizer disabled, then AI frozen by an earlier version of the plugin.
            TickManager.getInstance().restoreAi(entity);
            // Applies only to entities frozen through PluginUtils, which is separate from the
            // aiDisabled record that restoreAi consults.
            if (PluginUtils.isFrozen(entity))
            {
                entity.setAI(true);
                PluginUtils.unfreeze(entity);
            }
        }
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event)
    {
        unloadChunk(event.getChunk());
    }

    public void unloadChunk(Chunk chunk)
    {
        // Restores AI immediately rather than queueing it, because the chunk's entities are being
        // unloaded.
        TickManager.getInstance().enableAiInChunk(chunk);
    }

    @Override
    public void trackAllWorlds()
    {
        for (World world : Bukkit.getWorlds())
        {
            handleUnload(world);
        }
    }

    @Override
    public void handleUnload(World world)
    {
        // Despite its name, this puts every entity of a listed world back into ticking and
        // tracking. Passing null makes TickManager look the world up by name, and entities already
        // present are skipped inside those calls.
        if (!Config.isWorldListed(world.getName())) return;
        for (Entity entity : world.getEntities())
        {
            try
            {
                TickManager.getInstance().addTrackedEntity(world.getName(), null, entity.getEntityId(), ((CraftEntity)entity).getHandle());
                TickManager.getInstance().addTickingEntity(world.getName(), null, entity.getEntityId(), ((CraftEntity)entity).getHandle());
            }
            catch (InvocationTargetException | IllegalAccessException e)
            {
                // A reflection failure for one entity is printed, and the loop continues with the
                // next entity.
                e.printStackTrace();
            }
            if (entity instanceof LivingEntity)
            {
                TickManager.getInstance().restoreAi((LivingEntity)entity);
            }
        }
    }

    @Override
    public int optimizeNow()
    {
        int optimized = 0;
        for (World bWorld : Bukkit.getWorlds())
        {
            // Worlds without a WorldData (not configured or not registered) are skipped.
            WorldData dataWorld = (WorldData)TickManager.getInstance().getWorlds().get(bWorld.getName());
            if (dataWorld == null) continue;
            WorldServer world = dataWorld.getWorldServer();
            ChunkProviderServer tracker = world.getChunkProvider();

            EntityOptimizeTask.optimizeWorld(bWorld.getName());
            // Read before disableTracking, which clears the set; reading it afterwards would
            // always add zero.
            optimized += dataWorld.getTrackingToDisable().size();
            TickManager.getInstance().disableTracking(dataWorld, tracker);
            TickManager.getInstance().disableTicking(dataWorld, world);
            TickManager.getInstance().disableAi(dataWorld);
        }
        return optimized;
    }

    @Override
    public double getTps()
    {
        // First entry of the server's recent TPS averages.
        return MinecraftServer.getServer().recentTps[0];
    }
}
