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
        ListenerRegistrar.register(this, plugin);
    }

    @Override
    public void startTasks(Plugin plugin)
    {
        // The two optimizer schedulers run on the main thread or asynchronously as configured,
        // while RestoreEntitiesTask always runs on the main thread.
        if (Main.runTasksSync)
        {
            new EntitiesOptimizerScheduler(OptimizerMode.TPS).runTaskTimer(plugin, Config.getTpsInterval(),
                    Config.getTpsInterval());
            new EntitiesOptimizerScheduler(OptimizerMode.ALWAYS).runTaskTimer(plugin, Config.getOptimizerInterval(),
                    Config.getOptimizerInterval());
        }
        else
        {
            new EntitiesOptimizerScheduler(OptimizerMode.TPS).runTaskTimerAsynchronously(plugin,
                    Config.getTpsInterval(), Config.getTpsInterval());
            new EntitiesOptimizerScheduler(OptimizerMode.ALWAYS).runTaskTimerAsynchronously(plugin,
                    Config.getOptimizerInterval(), Config.getOptimizerInterval());
        }
        // The first restore starts one tick after the first optimizer pass, so a fresh
        // optimization is followed by a restore of entities near players.
        new RestoreEntitiesTask().runTaskTimer(plugin, Config.getOptimizerInterval() + 1, Config.getRestoreInterval());

    }

    @Override
    public void addConfiguredWorlds()
    {
        for (String worldName : Config.getWorldNames())
            addWorld(worldName);
    }

    @Override
    public void addWorld(String worldName)
    {
        // A world that is not loaded gets no cache; it has to be added again once it loads.
        if (Bukkit.getWorld(worldName) == null)
            return;
        EntitiesOptimizerProcess.getInstance().getWorldCaches().put(worldName,
                new EntitiesWorldCache(((CraftWorld) Bukkit.getWorld(worldName)).getHandle(), worldName));
    }

    @Override
    public void removeWorld(String worldName)
    {
        EntitiesOptimizerProcess.getInstance().getWorldCaches().remove(worldName);
    }

    @Override
    public void trackAllWorlds()
    {
        for (World world : Bukkit.getWorlds())
        {
            trackWorldEntities(world);
        }
    }

    @Override
    public void trackWorldEntities(World world)
    {
        // Only enabled worlds are touched; each entity is tracked and then reactivated so it ticks
        // normally again.
        if (!Config.isWorldEnabled(world.getName()))
            return;
        for (Entity bukkitEntity : world.getEntities())
        {
            try
            {
                // Passing a null chunk provider makes trackEntity look it up from the world cache,
                // and it returns quietly when the world has no cache.
                EntitiesOptimizerProcess.getInstance().trackEntity(world.getName(), null, bukkitEntity.getEntityId(),
                        ((CraftEntity) bukkitEntity).getHandle());
                EntitiesOptimizerProcess.getInstance().activateEntity(world.getName(), null,
                        bukkitEntity.getEntityId(), ((CraftEntity) bukkitEntity).getHandle());
            }
            catch (NullPointerException | IllegalAccessException | InvocationTargetException e)
            {
                // An entity that fails is skipped so one bad entity does not stop the rest of the
                // world.
                continue;
            }
        }
    }

    @Override
    public void resetAllWorlds()
    {
        for (World world : Bukkit.getWorlds())
        {
            resetWorldAwareness(world);
        }
    }

    @Override
    public void resetWorldAwareness(World world)
    {
        if (!Config.isWorldEnabled(world.getName()))
            return;
        for (LivingEntity entity : world.getLivingEntities())
        {
            // Only entities whose AI the plugin turned off get it back; AI disabled some other way
            // is left as it is.
            if (PluginUtils.isAiDisabled(entity))
            {
                entity.setAI(true);
                PluginUtils.resetAi(entity);
            }
        }
    }

    @Override
    public int countOptimized()
    {
        int count = 0;
        for (World world : Bukkit.getWorlds())
        {
            if (!Config.isWorldEnabled(world.getName()))
                continue;
            // An enabled world with no cache, for example one that was not loaded when the
            // configured worlds were added, throws a NullPointerException on the next line.
            EntitiesWorldCache worldCache = EntitiesOptimizerProcess.getInstance().getWorldCaches()
                    .get(world.getName());
            WorldServer worldServer = (WorldServer) worldCache.getWorldServer();
            ChunkProviderServer cps = worldServer.k();
            count += EntitiesOptimizerScheduler.optimizeWorld(world.getName());
            
            // Apply the queued changes right away
            EntitiesOptimizerProcess.getInstance().disableTicking(worldCache, worldServer);
            EntitiesOptimizerProcess.getInstance().disableTracking(worldCache, cps);
        }
        return count;
    }

    @Override
    public double getTps()
    {
        // Index 0 of recentTps is the most recent of the server's averaged TPS values.
        return net.minecraft.server.MinecraftServer.getServer().recentTps[0];
    }

    @Override
    public boolean isAware(org.bukkit.entity.Entity bukkitEntity)
    {
        net.minecraft.world.entity.Entity entity = ((CraftEntity) bukkitEntity).getHandle();
        if (entity instanceof EntityInsentient)
            return ((EntityInsentient) entity).aware;
        // Entities other than EntityInsentient have no aware flag and always count as aware.
        return true;
    }

    @Override
    public String getMaterialKey(Material material)
    {
        if (material.isBlock())
            return CraftMagicNumbers.getBlock(material).h();
        else
            return CraftMagicNumbers.getItem(material).a();
    }

    @Override
    public void sendMessage(org.bukkit.entity.Entity bukkitEntity, Component component)
    {
        ((CraftEntity) bukkitEntity).getHandle()
                .b((IChatBaseComponent) MinecraftComponentSerializer.get().serialize(component));
    }
}
