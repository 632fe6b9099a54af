/*
 * Binds the version-neutral INms operations to this server version's internals. The constructor
 * registers the handler as a listener, and register starts three repeating Bukkit tasks.
 * enableWorld creates the per-world EntitiesWorldCache inside the EntitiesOptimizerProcess
 * singleton, which the schedulers fill and the process drains. The other methods undo the
 * optimization by re-tracking, re-activating or unfreezing, run a pass on demand, and report
 * server state such as TPS and mob awareness.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_20_R3;

import dev.lone.serverbooster.entities_tracking.nms.EntitiesWorldCache;
import dev.lone.serverbooster.entities_tracking.nms.INms;
import dev.lone.serverbooster.entities_tracking.nms.impl.v1_20_R3.tasks.EntitiesOptimizerProcess;
import dev.lone.serverbooster.entities_tracking.nms.impl.v1_20_R3.tasks.EntitiesOptimizerScheduler;
import dev.lone.serverbooster.entities_tracking.nms.impl.v1_20_R3.tasks.RestoreEntitiesTask;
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
import org.bukkit.craftbukkit.v1_20_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R3.util.CraftMagicNumbers;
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
        // Bukkit runTaskTimer takes a delay and a period in ticks, so each optimizer first fires
        // after one interval and then once per interval. The TPS instance checks server TPS, while
        // the ALWAYS instance checks a config switch.
        new EntitiesOptimizerScheduler(OptimizerMode.TPS).runTaskTimer(plugin, Config.getUntrackTpsTicks(), Config.getUntrackTpsTicks());
        new EntitiesOptimizerScheduler(OptimizerMode.ALWAYS).runTaskTimer(plugin, Config.getUntrackAlwaysTicks(), Config.getUntrackAlwaysTicks());
        // The restore task starts one tick after the first ALWAYS pass: with 600 ticks configured
        // it first runs at tick 601, then repeats every check-frequency ticks.
        new RestoreEntitiesTask().runTaskTimer(plugin, Config.getUntrackAlwaysTicks() + 1, Config.getCheckFrequency());
    }

    @Override
    public void initialize()
    {
        for (String worldName : Config.getWorlds())
        {
            enableWorld(worldName);
        }
    }

    @Override
    public void enableWorld(String worldName)
    {
        // A world that is not loaded gets no cache, so run and the queueing methods in the process
        // skip its name.
        if (Bukkit.getWorld(worldName) == null) return;
        EntitiesOptimizerProcess.getInstance().getData().put(worldName, new EntitiesWorldCache(((CraftWorld) Bukkit.getWorld(worldName)).getHandle(), worldName));
    }

    @Override
    public void disableWorld(String worldName)
    {
        EntitiesOptimizerProcess.getInstance().getData().remove(worldName);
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
        if (!Config.isWorldListed(world.getName())) return;

        for (Entity entity : world.getEntities())
        {
            try
            {
                // trackEntity gets the world name but no chunk provider, so it finds the provider
                // through the world's cache and returns without tracking when there is none;
                // activateEntity still runs in that case. Failures are swallowed per entity, so
                // one bad entity does not stop the rest of the world.
                EntitiesOptimizerProcess.getInstance().trackEntity(world.getName(), null, entity.getEntityId(), ((CraftEntity) entity).getHandle());
                EntitiesOptimizerProcess.getInstance().activateEntity(world.getName(), null, entity.getEntityId(), ((CraftEntity) entity).getHandle());
            } catch (NullPointerException | IllegalAccessException | InvocationTargetException e)
            {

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
        if (!Config.isWorldListed(world.getName())) return;

        for (LivingEntity livingEntity : world.getLivingEntities())
        {
            // Only entities that PluginUtils reports as frozen are touched. Their AI is switched
            // back on before the frozen mark is cleared.
            if (PluginUtils.isFrozen(livingEntity))
            {
                livingEntity.setAI(true);
                PluginUtils.unfreeze(livingEntity);
            }
        }
    }

    @Override
    public int optimizeNow()
    {
        int optimized = 0;
        for (World world : Bukkit.getWorlds())
        {
            if (!Config.isWorldListed(world.getName())) continue;

            // Each listed world needs a cache from enableWorld. After optimizeWorld queues the
            // world, the disable queues are drained here at once rather than on the process's next
            // run; the enable queues are left for that run.
            EntitiesWorldCache cache = EntitiesOptimizerProcess.getInstance().getData().get(world.getName());
            WorldServer worldServer = (WorldServer) cache.getWorldServer();
            ChunkProviderServer chunkProviderServer = worldServer.l();

            optimized += EntitiesOptimizerScheduler.optimizeWorld(world.getName());
            EntitiesOptimizerProcess.getInstance().disableTicking(cache, worldServer);
            EntitiesOptimizerProcess.getInstance().disableTracking(cache, chunkProviderServer);
        }
        // The total counts the entities queued for untracking across all listed worlds, whether or
        // not tick disabling is configured.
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
        if (entity instanceof CraftEntity && ((CraftEntity) entity).getHandle() instanceof EntityInsentient)
        {
            return ((EntityInsentient) ((CraftEntity) entity).getHandle()).aware;
        }
        // Entities that are not CraftEntity instances, or whose handle is not an EntityInsentient,
        // always report true.
        return true;
    }

    @Override
    public String getTranslationKey(Material material)
    {
        // Block materials go through the block lookup, and all other materials through the item
        // lookup.
        if (material.isBlock())
        {
            return CraftMagicNumbers.getBlock(material).h();
        } else
        {
            return CraftMagicNumbers.getItem(material).a();
        }
    }

    /**
     * The Adventure component is converted to an IChatBaseComponent with the platform serializer
     * and passed to the handle's b method.
     */
    @Override
    public void setCustomName(Entity entity, Component component)
    {
        ((CraftEntity) entity).getHandle().b((IChatBaseComponent) MinecraftComponentSerializer.get().serialize(component));
    }
}
