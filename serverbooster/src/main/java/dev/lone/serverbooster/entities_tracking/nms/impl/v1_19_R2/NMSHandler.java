/*
 * Connects the plugin's optimizer tasks to the server. `initialize` creates a world cache for each
 * configured world. `register` starts the two optimizer schedulers and the restore task; the
 * schedulers queue entities, `EntitiesOptimizerProcess` applies the queues, and
 * `RestoreEntitiesTask` brings back entities near players. Other methods work directly on
 * entities: `handleUnload` and `trackAllWorlds` re-track and re-tick them, `fixAi` and
 * `unfreezeAllWorlds` undo freezing, and `optimizeNow` queues a world and applies the disable
 * queues at once. It also wraps server internals such as TPS, awareness, translation keys and
 * custom names.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_19_R2;

import dev.lone.serverbooster.Main;
import dev.lone.serverbooster.entities_tracking.nms.EntitiesWorldCache;
import dev.lone.serverbooster.entities_tracking.nms.INms;
import dev.lone.serverbooster.entities_tracking.nms.impl.v1_19_R2.tasks.EntitiesOptimizerProcess;
import dev.lone.serverbooster.entities_tracking.nms.impl.v1_19_R2.tasks.EntitiesOptimizerScheduler;
import dev.lone.serverbooster.entities_tracking.nms.impl.v1_19_R2.tasks.RestoreEntitiesTask;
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
import org.bukkit.craftbukkit.v1_19_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_19_R2.util.CraftMagicNumbers;
import org.bukkit.entity.Entity;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

public class NMSHandler implements INms, Listener
{
    public NMSHandler(Plugin plugin)
    {
        // The handler registers itself as an event listener during construction.
        ListenerRegistrar.registerListener(this, plugin);
    }

    @Override
    public void register(Plugin plugin)
    {
        // Main.syncScheduling chooses between the main thread and async for both schedulers. Each
        // scheduler uses its configured tick count as both delay and period.
        if (Main.syncScheduling)
        {
            new EntitiesOptimizerScheduler(OptimizerMode.TPS)
                        .runTaskTimer(plugin, Config.getUntrackTpsTicks(), Config.getUntrackTpsTicks());
            new EntitiesOptimizerScheduler(OptimizerMode.ALWAYS)
                        .runTaskTimer(plugin, Config.getUntrackAlwaysTicks(), Config.getUntrackAlwaysTicks());
        }
        else
        {
            new EntitiesOptimizerScheduler(OptimizerMode.TPS)
                        .runTaskTimerAsynchronously(plugin, Config.getUntrackTpsTicks(), Config.getUntrackTpsTicks());
            new EntitiesOptimizerScheduler(OptimizerMode.ALWAYS)
                        .runTaskTimerAsynchronously(plugin, Config.getUntrackAlwaysTicks(), Config.getUntrackAlwaysTicks());
        }
        // The restore task always runs on the main thread, whatever `Main.syncScheduling` is. Its
        // first run is one tick after the first ALWAYS pass; for example, if the ALWAYS interval
        // is 100 ticks, it first runs at tick 101. After that it repeats every check-frequency
        // ticks.
        new RestoreEntitiesTask()
                    .runTaskTimer(plugin, Config.getUntrackAlwaysTicks() + 1, Config.getCheckFrequency());
    }

    @Override
    public void initialize()
    {
        // Each configured world name goes through `enableWorld`, so names of worlds that are not
        // loaded are skipped.
        Config.getWorlds().forEach(this::enableWorld);
    }

    @Override
    public void enableWorld(String worldName)
    {
        if (Bukkit.getWorld(worldName) == null)
        {
            return;
        }

        // `Map.put` replaces any cache already held under this name, which drops the queues that
        // cache had pending.
        EntitiesOptimizerProcess.getInstance().getData().put(worldName,
                    new EntitiesWorldCache(((CraftWorld) Bukkit.getWorld(worldName)).getHandle(), worldName));
    }

    @Override
    public void disableWorld(String worldName)
    {
        // Once the cache is removed, the process loop no longer visits this world, and the
        // `schedule*` calls ignore it.
        EntitiesOptimizerProcess.getInstance().getData().remove(worldName);
    }

    /**
     * Restore optimized entities in all worlds
     */
    @Override
    public void trackAllWorlds()
    {
        Bukkit.getWorlds().forEach(this::handleUnload);
    }

    /**
     * Restore optimized entities in the given world
     */
    @Override
    public void handleUnload(World world)
    {
        if (!Config.isWorldListed(world.getName()))
        {
            return;
        }

        // Passing a null chunk provider makes `setEntityTracking` resolve it from the world cache.
        // If the world has no cache, tracking is left alone but ticking is still restored.
        for (Entity entity : world.getEntities())
        {
            try
            {
                EntitiesOptimizerProcess.getInstance()
                            .setEntityTracking(world.getName(), null, entity.getEntityId(),
                                        ((CraftEntity) entity).getHandle());
                EntitiesOptimizerProcess.getInstance()
                            .setEntityTicking(world.getName(), null, entity.getEntityId(),
                                        ((CraftEntity) entity).getHandle());
            }
            catch (NullPointerException | IllegalAccessException | InvocationTargetException ignored)
            {
            }
        }
    }

    /**
     * Unfreeze all frozen entities in all worlds
     */
    @Override
    public void unfreezeAllWorlds()
    {
        for (var world : Bukkit.getWorlds())
        {
            fixAi(world);
        }
    }

    /**
     * Unfreeze all frozen entities in the given world
     */
    @Override
    public void fixAi(World world)
    {
        if (!Config.isWorldListed(world.getName()))
        {
            return;
        }
        world.getLivingEntities().forEach(en ->
        {
            // Only entities that `PluginUtils` reports as frozen are touched. AI is switched back
            // on before the freeze marker is cleared.
            if (PluginUtils.isFrozen(en))
            {
                en.setAI(true);
                PluginUtils.unfreeze(en);
            }
        });
    }

    /**
     * Run optimization on all listed worlds right away
     *
     * @return Affected entities
     */
    @Override
    public int optimizeNow()
    {
        int result = 0;
        for (var world : Bukkit.getWorlds())
        {
            if (!Config.isWorldListed(world.getName()))
            {
                continue;
            }

            // The cache lookup assumes the world was enabled, because `cache` is used without a
            // null check.
            EntitiesWorldCache cache = EntitiesOptimizerProcess.getInstance()
                        .getData()
                        .get(world.getName());
            WorldServer worldServer = (WorldServer) cache
                        .getWorldServer();
            ChunkProviderServer chunkServer = worldServer.k();

            // The count returned is the number of entities queued across all listed worlds, not
            // the number whose state actually changed.
            result += EntitiesOptimizerScheduler.scheduleWorld(world.getName());

            //Disable tracking/ticking on given entities
            EntitiesOptimizerProcess.getInstance().disableTicking(cache, worldServer);
            EntitiesOptimizerProcess.getInstance().disableTracking(cache, chunkServer);
        }

        return result;
    }

    @Override
    public double getTps()
    {
        // Returns the first entry of the server's recent TPS averages, the same value the TPS-mode
        // scheduler compares against its threshold.
        return MinecraftServer.getServer().recentTps[0];
    }

    @Override
    public boolean isAware(Entity entity)
    {
        net.minecraft.world.entity.Entity handle = entity instanceof CraftEntity ? ((CraftEntity) entity).getHandle() : null;
        // Non-Craft entities, and handles that are not `EntityInsentient`, are reported as aware.
        // Only insentient handles expose a real flag.
        return handle instanceof EntityInsentient ? ((EntityInsentient) handle).aware : true;
    }

    @Override
    public String getTranslationKey(Material material)
    {
        // Block materials are looked up through the block mapping and all others through the item
        // mapping.
        return material.isBlock() ?
                    CraftMagicNumbers.getBlock(material).g() :
                    CraftMagicNumbers.getItem(material).a();
    }

    @Override
    public void setCustomName(Entity entity, Component component)
    {
        ((CraftEntity)entity).getHandle().b((IChatBaseComponent) MinecraftComponentSerializer.get().serialize(component));
    }
}
