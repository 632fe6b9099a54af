/*
 * Implements INms on CraftBukkit v1_20_R1 and the server classes. register starts two
 * EntitiesOptimizerScheduler timers, one per OptimizerMode, plus a main-thread
 * RestoreEntitiesTask. enableWorld and disableWorld add or drop the per-world EntitiesWorldCache
 * in the shared EntitiesOptimizerProcess map, which the other steps read. handleUnload passes
 * every entity of a listed world to the process's trackEntity and setEntityActive,
 * unfreezeAllWorlds turns AI back on for frozen mobs, and optimizeNow runs one pass synchronously
 * instead of waiting for the timers.
 */
package dev.lone.serverbooster.entities_tracking.nms.impl.v1_20_R1;

import dev.lone.serverbooster.Main;
import dev.lone.serverbooster.entities_tracking.nms.EntitiesWorldCache;
import dev.lone.serverbooster.entities_tracking.nms.INms;
import dev.lone.serverbooster.entities_tracking.nms.impl.v1_20_R1.tasks.EntitiesOptimizerProcess;
import dev.lone.serverbooster.entities_tracking.nms.impl.v1_20_R1.tasks.EntitiesOptimizerScheduler;
import dev.lone.serverbooster.entities_tracking.nms.impl.v1_20_R1.tasks.RestoreEntitiesTask;
import dev.lone.serverbooster.main.Config;
import dev.lone.serverbooster.main.ListenerRegistrar;
import dev.lone.serverbooster.main.OptimizerMode;
import dev.lone.serverbooster.main.PluginUtils;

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
import org.bukkit.craftbukkit.v1_20_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R1.util.CraftMagicNumbers;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

public class NMSHandler implements INms, Listener {
    public NMSHandler(Plugin plugin) {
        ListenerRegistrar.registerListener(this, plugin);
    }

    @Override
    public void register(Plugin plugin) {
        if (Main.syncScheduling) {
            // Each timer's first delay equals its period, so with a period of 200 ticks the first
            // pass runs at tick 200 and then every 200 ticks.
            new EntitiesOptimizerScheduler(OptimizerMode.TPS).runTaskTimer(plugin, Config.getUntrackTpsTicks(), Config.getUntrackTpsTicks());
            new EntitiesOptimizerScheduler(OptimizerMode.ALWAYS).runTaskTimer(plugin, Config.getUntrackAlwaysTicks(), Config.getUntrackAlwaysTicks());
        } else {
            new EntitiesOptimizerScheduler(OptimizerMode.TPS).runTaskTimerAsynchronously(plugin, Config.getUntrackTpsTicks(), Config.getUntrackTpsTicks());
            new EntitiesOptimizerScheduler(OptimizerMode.ALWAYS).runTaskTimerAsynchronously(plugin, Config.getUntrackAlwaysTicks(), Config.getUntrackAlwaysTicks());
        }
        // Restoration runs on the main thread whatever syncScheduling says. It starts one tick
        // after the first ALWAYS pass and then repeats at the check frequency.
        new RestoreEntitiesTask().runTaskTimer(plugin, Config.getUntrackAlwaysTicks()+1, Config.getCheckFrequency());
    }

    @Override
    public void initialize() {
        for (String worldName : Config.getWorlds()) {
            this.enableWorld(worldName);
        }
    }

    @Override
    public void enableWorld(String worldName) {
        // An unloaded world is skipped silently and gets no cache.
        if (Bukkit.getWorld(worldName) == null) return;
        // put replaces any cache already stored under this name with a fresh one built from the
        // world's server handle.
        EntitiesOptimizerProcess.getInstance().getData().put(worldName, new EntitiesWorldCache(((CraftWorld) Bukkit.getWorld(worldName)).getHandle(), worldName));
    }

    @Override
    public void disableWorld(String worldName) {
        // Without a cache, EntitiesOptimizerProcess.run skips the world and trackEntity returns
        // early for it; entity state already changed is left as it is.
        EntitiesOptimizerProcess.getInstance().getData().remove(worldName);
    }

    @Override
    public void trackAllWorlds() {
        for (World world : Bukkit.getWorlds()) {
            this.handleUnload(world);
        }
    }

    @Override
    public void handleUnload(World world) {
        // Only worlds named in the config are processed, and every entity gets both calls whatever
        // its current state.
        if (!Config.isWorldListed(world.getName())) return;

        for (Entity bukkitEntity : world.getEntities()) {

            try {
                // Both calls share one try: exceptions are swallowed per entity, so a failing
                // trackEntity skips only that entity's setEntityActive, not the rest of the world.
                EntitiesOptimizerProcess.getInstance().trackEntity(world.getName(), null, bukkitEntity.getEntityId(), ((CraftEntity) bukkitEntity).getHandle());
                EntitiesOptimizerProcess.getInstance().setEntityActive(world.getName(), null, bukkitEntity.getEntityId(), ((CraftEntity) bukkitEntity).getHandle());
            } catch (NullPointerException | IllegalAccessException | InvocationTargetException e) {}
        }
    }

    @Override
    public void unfreezeAllWorlds() {
        for (World world : Bukkit.getWorlds()) {
            this.fixAi(world);
        }
    }

    @Override
    public void fixAi(World world) {
        if (!Config.isWorldListed(world.getName())) return;

        for (LivingEntity livingEntity : world.getLivingEntities()) {
            if (PluginUtils.isFrozen(livingEntity)) {
                livingEntity.setAI(true);
                PluginUtils.unfreeze(livingEntity);
            }
        }
    }


    /***
     * Optimizes all enabled world entities and calculates how many were optimized
     * @return the number of entities that were optimized
     */
    @Override
    public int optimizeNow() {
        //Optimize and count
        int i = 0;
        for (World world : Bukkit.getWorlds())
        {
            if (!Config.isWorldListed(world.getName()))
                continue;


            // Each listed, loaded world must already have a cache from enableWorld, because the
            // lookup result is used without a null check.
            EntitiesWorldCache entitiesWorldCache = EntitiesOptimizerProcess.getInstance().getData().get(world.getName());
            WorldServer nmsWorld = (WorldServer) entitiesWorldCache.getWorldServer();
            ChunkProviderServer chunkProviderServer = nmsWorld.k();

            // optimizeWorld only queues work. The two calls below drain the disable queues at
            // once, while the enable queues wait for EntitiesOptimizerProcess.run.
            i += EntitiesOptimizerScheduler.optimizeWorld(world.getName());

            EntitiesOptimizerProcess.getInstance().disableTickingEntities(entitiesWorldCache, nmsWorld);
            EntitiesOptimizerProcess.getInstance().disableTrackingEntities(entitiesWorldCache, chunkProviderServer);
        }
        return i;
    }

    @Override
    public double getTps() {
        return MinecraftServer.getServer().recentTps[0];
    }

    @Override
    public boolean isAware(org.bukkit.entity.Entity bukkitEntity) {
        // Only EntityInsentient handles carry the aware flag, which disableTickingEntities clears
        // and setEntityActive sets; a non-CraftEntity counts as aware.
        if (bukkitEntity instanceof CraftEntity craftEntity && craftEntity.getHandle() instanceof EntityInsentient insentient) return insentient.aware;
        return true; //not mob entities are always aware
    }

    @Override
    public String getTranslationKey(Material material) {
        // Blocks and items go through different CraftMagicNumbers lookups, so the branch picks the
        // one that matches the material.
        if (material.isBlock()) {
            return CraftMagicNumbers.getBlock(material).f();
        } else {
            return CraftMagicNumbers.getItem(material).a();
        }
    }

    /**
     * Serializes the Adventure component with MinecraftComponentSerializer, casts it to
     * IChatBaseComponent and passes it to the handle's b method; a non-CraftEntity argument fails
     * the cast.
     */
    @Override
    public void setCustomName(org.bukkit.entity.Entity bukkitEntity, Component component) {
        ((CraftEntity) bukkitEntity).getHandle().b((IChatBaseComponent) MinecraftComponentSerializer.get().serialize(component));
    }

}
