/*
 * Bridges the plugin's version-neutral INms interface to the 1.16 R3 server internals. register
 * starts two asynchronous scheduler passes, in TPS and ALWAYS modes, that pick entities far from
 * players. It also starts a synchronous restore task that brings back entities near players.
 * enableWorld creates per-world caches in the EntitiesOptimizerProcess singleton and disableWorld
 * drops them; the schedulers fill those caches and the process applies them. The remaining methods
 * undo the changes for listed worlds (handleUnload, fixAi), force an immediate pass (optimizeNow),
 * or read and write single entities through their NMS handles.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_16_R3;

import dev.lone.serverbooster.entities_tracking.nms.EntitiesWorldCache;
import dev.lone.serverbooster.entities_tracking.nms.INms;
import dev.lone.serverbooster.entities_tracking.nms.impl.v1_16_R3.tasks.EntitiesOptimizerProcess;
import dev.lone.serverbooster.entities_tracking.nms.impl.v1_16_R3.tasks.EntitiesOptimizerScheduler;
import dev.lone.serverbooster.entities_tracking.nms.impl.v1_16_R3.tasks.RestoreEntitiesTask;
import dev.lone.serverbooster.main.Config;
import dev.lone.serverbooster.main.ListenerRegistrar;
import dev.lone.serverbooster.main.OptimizerMode;
import dev.lone.serverbooster.main.PluginUtils;

import java.lang.reflect.InvocationTargetException;

import lonelibs.net.kyori.adventure.platform.bukkit.MinecraftComponentSerializer;
import lonelibs.net.kyori.adventure.text.Component;

import net.minecraft.server.v1_16_R3.ChunkProviderServer;
import net.minecraft.server.v1_16_R3.EntityInsentient;
import net.minecraft.server.v1_16_R3.IChatBaseComponent;
import net.minecraft.server.v1_16_R3.MinecraftServer;
import net.minecraft.server.v1_16_R3.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_16_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_16_R3.util.CraftMagicNumbers;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

public class NMSHandler implements INms, Listener
{
    /**
     * Registers this object as a Bukkit listener with the given plugin as soon as it is built.
     */
    public NMSHandler(Plugin plugin)
    {
        ListenerRegistrar.registerListener(this, plugin);
    }

    @Override
    public void register(Plugin plugin)
    {
        // Both optimizer schedulers run off the main thread; they only collect entity ids into the
        // per-world data, and the shared running flag keeps overlapping passes out.
        new EntitiesOptimizerScheduler(OptimizerMode.TPS).runTaskTimerAsynchronously(plugin, Config.getUntrackTpsTicks(), Config.getUntrackTpsTicks());
        new EntitiesOptimizerScheduler(OptimizerMode.ALWAYS).runTaskTimerAsynchronously(plugin, Config.getUntrackAlwaysTicks(), Config.getUntrackAlwaysTicks());
        // The restore task runs on the main thread. Its first run comes one tick after the first
        // ALWAYS pass, and it then repeats every check-frequency ticks; for example, an always
        // interval of 200 gives a first restore at tick 201.
        new RestoreEntitiesTask().runTaskTimer(plugin, Config.getUntrackAlwaysTicks()+1, Config.getCheckFrequency());
    }

    @Override
    public void initialize()
    {
        // Worlds that are named in config but not loaded get no cache, because enableWorld returns
        // early for them.
        for (String worldName : Config.getWorlds())
            enableWorld(worldName);
    }

    @Override
    public void enableWorld(String worldName)
    {
        // An unknown or unloaded world name gets no cache, so later per-name calls on the process,
        // such as disableTracking or enableTracking, find nothing and return early.
        if (Bukkit.getWorld(worldName) == null)
            return;
        // The cache keeps the world's NMS WorldServer handle next to its name, so later passes
        // reach entitiesById and the chunk provider without going back through Bukkit.
        EntitiesOptimizerProcess.getInstance().getData()
                .put(worldName, new EntitiesWorldCache(((CraftWorld) Bukkit.getWorld(worldName)).getHandle(), worldName));
    }

    @Override
    public void disableWorld(String worldName)
    {
        // After removal, the process's run loop no longer visits this world, and scheduling calls
        // for it are ignored.
        EntitiesOptimizerProcess.getInstance().getData().remove(worldName);
    }

    @Override
    public void trackAllWorlds()
    {
        // Every loaded world is passed on, and handleUnload itself drops the worlds not listed in
        // config.
        for (World world : Bukkit.getWorlds())
            handleUnload(world);
    }

    @Override
    public void handleUnload(World world)
    {
        if (!Config.isWorldListed(world.getName()))
            return;

        for (org.bukkit.entity.Entity entity : world.getEntities())
        {
            // Null is passed for the chunk provider and the world server, so both enable calls
            // look the world up by name in the process cache and return unchanged when no cache
            // exists. Each entity has its own try, so a failure on one entity is swallowed and the
            // loop moves on.
            try
            {
                EntitiesOptimizerProcess.getInstance().enableTracking(world.getName(), null, entity.getEntityId(), ((CraftEntity) entity).getHandle());
                EntitiesOptimizerProcess.getInstance().enableTicking(world.getName(), null, entity.getEntityId(), ((CraftEntity) entity).getHandle());
            }
            catch (NullPointerException | IllegalAccessException | InvocationTargetException ex) {}
        }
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
        if (!Config.isWorldListed(world.getName()))
            return;

        for (LivingEntity entity : world.getLivingEntities())
        {
            if (PluginUtils.isFrozen(entity))
            {
                // AI is switched back on before the frozen marker is cleared. Only entities that
                // PluginUtils reports as frozen are touched.
                entity.setAI(true);
                PluginUtils.unfreeze(entity);
            }
        }
    }

    @Override
    public int optimizeNow()
    {
        int total = 0;
        // Each listed world is first scheduled through optimizeWorld, and the disable steps are
        // then applied at once instead of waiting for the process's next run. The result is the
        // sum of scheduled entities over all worlds; for example, worlds with 3 and 5 selected
        // entities return 8.
        for (World world : Bukkit.getWorlds())
        {
            if (!Config.isWorldListed(world.getName()))
                continue;
            // A cache must already exist for every listed world, created by enableWorld, because
            // it supplies the WorldServer and chunk provider used below.
            EntitiesWorldCache cache = EntitiesOptimizerProcess.getInstance().getData().get(world.getName());
            WorldServer world_server = (WorldServer) cache.getWorldServer();
            ChunkProviderServer chunk_provider = world_server.getChunkProvider();
            total += EntitiesOptimizerScheduler.optimizeWorld(world.getName());

            // Ticking is disabled before tracking. Both steps clear their lists afterwards, so
            // each entity scheduled here is applied once.
            EntitiesOptimizerProcess.getInstance().disableTickingEntities(cache, world_server);
            EntitiesOptimizerProcess.getInstance().disableTrackingEntities(cache, chunk_provider);
        }
        return total;
    }

    @Override
    public double getTps()
    {
        // recentTps[0] is the shortest of the server's rolling TPS averages.
        return MinecraftServer.getServer().recentTps[0];
    }

    @Override
    public boolean isAware(Entity entity)
    {
        // Only mob handles (EntityInsentient) carry the aware flag that the ticking code clears.
        // Any other entity, including one that is not a CraftEntity, is reported as aware.
        if (entity instanceof CraftEntity && ((CraftEntity) entity).getHandle() instanceof EntityInsentient)
        {
            return ((EntityInsentient) ((CraftEntity) entity).getHandle()).aware;
        }
        return true;
    }

    @Override
    public String getTranslationKey(Material material)
    {
        // A block material resolves to the block's description id, and any other material resolves
        // to its item's getName.
        if (material.isBlock())
        {
            return CraftMagicNumbers.getBlock(material).getDescriptionId();
        }
        else
        {
            return CraftMagicNumbers.getItem(material).getName();
        }
    }

    @Override
    public void setCustomName(Entity entity, Component component)
    {
        // The Adventure component is converted by the platform serializer into the server's own
        // chat component before it is set on the NMS handle. The cast requires the entity to be a
        // CraftEntity.
        IChatBaseComponent chatBaseComponent = (IChatBaseComponent) MinecraftComponentSerializer.get().serialize(component);
        ((CraftEntity) entity).getHandle().setCustomName(chatBaseComponent);
    }
}
