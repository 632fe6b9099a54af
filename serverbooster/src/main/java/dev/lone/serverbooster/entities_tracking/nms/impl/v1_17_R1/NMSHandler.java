/*
 * Connects the plugin's INms calls to server internals for this server build. It starts the
 * repeating optimizer and restore tasks and keeps one EntitiesWorldCache per world in the shared
 * EntitiesOptimizerProcess map. It also undoes optimizations on request. Entities are queued by
 * EntitiesOptimizerScheduler and changed later by the process, while handleUnload, fixAi and
 * optimizeNow call the same process singleton directly. A listed world's cache must exist, through
 * initialize or enableWorld, before optimizeNow reaches that world, because it reads the cache
 * straight from the map.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_17_R1;

import dev.lone.serverbooster.Main;
import dev.lone.serverbooster.entities_tracking.nms.EntitiesWorldCache;
import dev.lone.serverbooster.entities_tracking.nms.INms;
import dev.lone.serverbooster.entities_tracking.nms.impl.v1_17_R1.tasks.EntitiesOptimizerProcess;
import dev.lone.serverbooster.entities_tracking.nms.impl.v1_17_R1.tasks.EntitiesOptimizerScheduler;
import dev.lone.serverbooster.entities_tracking.nms.impl.v1_17_R1.tasks.RestoreEntitiesTask;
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
import org.bukkit.craftbukkit.v1_17_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_17_R1.util.CraftMagicNumbers;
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
        // Main.syncScheduling picks whether the two optimizer schedulers run on the main thread or
        // on an async scheduler thread. Each gets the same value for delay and period, so its
        // first run comes one full interval after registration.
        if(Main.syncScheduling)
        {
            // TPS mode acts only when the TPS check is off or recentTps[0] is at or under the
            // threshold; ALWAYS mode acts on every run while it is enabled.
            new EntitiesOptimizerScheduler(OptimizerMode.TPS).runTaskTimer(plugin, Config.getUntrackTpsTicks(), Config.getUntrackTpsTicks());
            new EntitiesOptimizerScheduler(OptimizerMode.ALWAYS).runTaskTimer(plugin, Config.getUntrackAlwaysTicks(), Config.getUntrackAlwaysTicks());
        }
        else
        {
            new EntitiesOptimizerScheduler(OptimizerMode.TPS).runTaskTimerAsynchronously(plugin, Config.getUntrackTpsTicks(), Config.getUntrackTpsTicks());
            new EntitiesOptimizerScheduler(OptimizerMode.ALWAYS).runTaskTimerAsynchronously(plugin, Config.getUntrackAlwaysTicks(), Config.getUntrackAlwaysTicks());
        }

        // The restore task always runs on the main thread. Its first run is one tick after the
        // first ALWAYS run is due, e.g. an interval of 200 ticks starts it at tick 201, and it
        // then repeats every getCheckFrequency() ticks.
        new RestoreEntitiesTask().runTaskTimer(plugin, Config.getUntrackAlwaysTicks() + 1, Config.getCheckFrequency());
    }




    @Override
    public void initialize()
    {
        // Names of worlds that are not loaded are skipped inside enableWorld, so they get no
        // cache.
        for (String worldName : Config.getWorlds())
            enableWorld(worldName);
    }

    @Override
    public void enableWorld(String worldName)
    {
        if(Bukkit.getWorld(worldName) == null) return;
        // Replaces any cache already stored under this name, which drops whatever disables or
        // enables were still queued for that world.
        EntitiesOptimizerProcess.getInstance().getData().put(worldName, new EntitiesWorldCache(((CraftWorld)Bukkit.getWorld(worldName)).getHandle(), worldName));
    }

    @Override
    public void disableWorld(String worldName)
    {
        // Once the cache is removed, the process stops handling the world and the schedule methods
        // ignore it; entities already untracked are not re-added here.
        EntitiesOptimizerProcess.getInstance().getData().remove(worldName);
    }




    @Override
    public void trackAllWorlds()
    {
        for(World world : Bukkit.getWorlds())
            handleUnload(world);
    }

    @Override
    public void handleUnload(World world)
    {
        // Unlisted worlds are never optimized, so there is nothing to restore in them.
        if(!Config.isWorldListed(world.getName())) return;

        for(Entity entity : world.getEntities())
        {
            // A null chunk provider makes addEntityToTracker look up the cache by world name and
            // return quietly when there is none. setEntityTicking still runs afterwards, because
            // those are normal returns. A failure on one entity is swallowed so the rest are still
            // handled.
            try
            {
                //Re-add entity to tracker
                EntitiesOptimizerProcess.getInstance().addEntityToTracker(world.getName(), null, entity.getEntityId(), ((CraftEntity)entity).getHandle());
                //Re-enable entity ticking
                EntitiesOptimizerProcess.getInstance().setEntityTicking(world.getName(), null, entity.getEntityId(), ((CraftEntity)entity).getHandle());
            }
            catch (NullPointerException | IllegalAccessException | InvocationTargetException ignored) {  }
        }
    }



    @Override
    public void unfreezeAllWorlds()
    {
       // Runs fixAi on every loaded world; unlisted worlds return at once inside it.
       for(World world : Bukkit.getWorlds())
            fixAi(world);
    }

    @Override
    public void fixAi(World world)
    {
        if(!Config.isWorldListed(world.getName())) return;

        for(LivingEntity entity : world.getLivingEntities())
        {
            // Only entities PluginUtils reports as frozen are touched; AI is switched back on
            // before the frozen mark is cleared.
            if(PluginUtils.isFrozen(entity))
            {
                entity.setAI(true);
                PluginUtils.unfreeze(entity);
            }
        }
    }


    @Override
    public int optimizeNow()
    {
        // Queues each listed world's eligible entities and then applies the queued disables at
        // once, instead of waiting for the next 61-tick process run. The total counts entities
        // queued for tracking disable.
        int optimized = 0;
        for (World world : Bukkit.getWorlds())
        {
            if (!Config.isWorldListed(world.getName())) continue;
            EntitiesWorldCache worldCache = (EntitiesWorldCache) EntitiesOptimizerProcess.getInstance().getData().get(world.getName());
            WorldServer worldServer = (WorldServer) worldCache.getWorldServer();
            ChunkProviderServer cps = worldServer.getChunkProvider();
            optimized += EntitiesOptimizerScheduler.optimizeWorld(world.getName());
            // Ticking is disabled before tracking, matching the process order; any queued enables
            // are left for the process to drain.
            EntitiesOptimizerProcess.getInstance().disableTicking(worldCache, worldServer);
            EntitiesOptimizerProcess.getInstance().disableTracking(worldCache, cps);
        }
        return optimized;
    }


    @Override
    public double getTps()
    {
        return MinecraftServer.getServer().recentTps[0];
    }


    @Override
    public boolean isAware(Entity entity)
    {
        // Only EntityInsentient handles carry the aware flag that disableTicking clears; every
        // other entity, and any non-CraftEntity, counts as aware.
        if(entity instanceof CraftEntity && ((CraftEntity) entity).getHandle() instanceof EntityInsentient)
            return ((EntityInsentient) ((CraftEntity) entity).getHandle()).aware;
        return true;
    }

    @Override
    public String getTranslationKey(org.bukkit.Material material)
    {
        // Materials that are blocks resolve through the block mapping, all others through the item
        // mapping.
        if(material.isBlock())
            return CraftMagicNumbers.getBlock(material).h();
        else
            return CraftMagicNumbers.getItem(material).getName();
    }

    /**
     * Serializes the Adventure component to the server's chat component and sets it as the custom
     * name; the entity must be a CraftEntity.
     */
    @Override
    public void setCustomName(Entity entity, Component component)
    {
        ((CraftEntity) entity).getHandle().setCustomName((IChatBaseComponent) MinecraftComponentSerializer.get().serialize(component));
    }
}
