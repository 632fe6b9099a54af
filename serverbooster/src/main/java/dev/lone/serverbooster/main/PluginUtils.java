/*
 * Connects the plugin to the server. The constructor loads Config and registers this object for
 * world and chunk events. setup then creates the static nms helper, but only on 1.14 or newer, and
 * always rewrites Spigot and Bukkit settings through reflection. Static plugin, nms and frozenKey
 * are shared with other classes. The event handlers keep Config's world list and the worlds
 * enabled in nms in step as worlds load and unload. Each handler checks nms for null because it
 * stays unset on older versions.
 */
package dev.lone.serverbooster.main;

import dev.lone.LoneLibs.nbt.nbtapi.utils.MinecraftVersion;
import dev.lone.serverbooster.Main;
import dev.lone.serverbooster.TrackingManager;
import dev.lone.serverbooster.entities_tracking.nms.INms;
import dev.lone.serverbooster.entities_tracking.nms.Nms;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import org.apache.commons.lang.reflect.FieldUtils;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public class PluginUtils implements Listener {
    public static Plugin plugin;
    public static INms nms;
    private static NamespacedKey frozenKey;
    /**
     * World name to that world's nerfSpawnerMobs flag, filled by overrideSpigotConfigs. The map is
     * raw, so isNerfSpawner casts what it reads.
     */
    private HashMap nerfSpawnerWorlds = new HashMap();

    /**
     * plugin is assigned before Config loads and listeners register, so the static field is ready
     * for anything those calls reach.
     */
    public PluginUtils(Plugin p) {
        plugin = p;
        Config.getInstance().load(p);
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public static boolean isExcludedType(Entity entity) {

        return entity.getType() == EntityType.PLAYER || entity.getType() == EntityType.ENDER_DRAGON || entity.getType() == EntityType.ARROW || entity.getType() == EntityType.SPECTRAL_ARROW || entity.getType() == EntityType.LLAMA_SPIT || entity.getType() == EntityType.UNKNOWN;
    }

    public static void sendConsole(String msg) {
        Bukkit.getConsoleSender().sendMessage(msg);
    }

    /**
     * Returns false if the world's chunk counters report it as limited or if TrackingManager
     * refuses the entity. Both checks must pass.
     */
    public static boolean isEntityTrackingAllowed(Entity entity) {
        if (Main.manager.chunkCounters.isLimited(entity.getWorld())) return false;
        if (!TrackingManager.getInstance().canTrack(entity)) return false;

        return true;
    }

    /**
     * In all-worlds mode, a newly loaded world joins Config's world list before the listed check,
     * so it is enabled in nms right away.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    private void onWorldLoad(WorldLoadEvent event) {
        if (Config.isAllWorlds()) {
            Config.getWorlds().add(event.getWorld().getName());
        }
        if (nms != null && Config.isWorldListed(event.getWorld().getName())) {
            nms.enableWorld(event.getWorld().getName());
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    private void onWorldUnload(WorldUnloadEvent event) {
        if (nms != null && !Main.isDisabling()) nms.handleUnload(event.getWorld());
        if (nms != null && Config.isWorldListed(event.getWorld().getName())) {
            nms.disableWorld(event.getWorld().getName());
        }
        // The name is removed even when all-worlds mode is off.
        Config.getWorlds().remove(event.getWorld().getName());
    }

    /**
     * LOWEST priority runs this ahead of other listeners. Only the chunk's world is passed to nms.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    void onChunkUnload(ChunkUnloadEvent event) {
        if (nms != null && !Main.isDisabling()) nms.handleUnload(event.getWorld());
    }

    public static NamespacedKey getFrozenKey() {
        return frozenKey;
    }

    /**
     * Any BYTE stored under frozenKey counts as frozen, whatever its value. frozenKey is assigned
     * only in initNms.
     */
    public static boolean isFrozen(Entity entity) {
        return entity.getPersistentDataContainer().has(frozenKey, PersistentDataType.BYTE);
    }

    public static void unfreeze(Entity entity) {
        entity.getPersistentDataContainer().remove(frozenKey);
    }

    /**
     * The world list is filled before nms.initialize, and frozenKey is created only after nms is
     * registered.
     */
    public void initNms() {
        nms = Nms.create();
        if (Config.isAllWorlds()) {
            // With all worlds enabled, the worlds loaded at start join the list, as later ones do.
            for (World w : Bukkit.getWorlds()) Config.getWorlds().add(w.getName());
        }
        nms.initialize();
        nms.register(plugin);


        if (Config.isLogTps()) {
            // Runs off the main thread, first after 1 tick and then every getLogTpsInterval ticks.
            Bukkit.getServer().getScheduler().runTaskTimerAsynchronously(plugin, () -> sendConsole("TPS: " + nms.getTps()), 1, Config.getLogTpsInterval());
        }


        frozenKey = new NamespacedKey(Main.plugin, "serverbooster.frozen");

        // Off unless fix-ai-previous-update is true in the config.
        if (Config.getFileConfig().getBoolean("fix-ai-previous-update", false)) {
            for (World w : Bukkit.getWorlds()) {
                nms.fixAi(w);
            }
        }
    }

    /**
     * Returns at once unless override_spigot_bukkit_configs is true. Any missing section is
     * created empty, so its getInt reads give 0 and getBoolean reads give false. The exception is
     * ticks-per, whose reads carry defaults of 20 and 6.
     */
    public void overrideSpigotConfigs () {
        if (!Config.getFileConfig().getBoolean("override_spigot_bukkit_configs")) return;

        // getConfigurationSection returns null for an absent path. Creating the section keeps aer
        // usable in the loop below.
        ConfigurationSection aer = Config.getFileConfig().getConfigurationSection("entity-activation-range");
        if (!Config.getFileConfig().contains("entity-activation-range")) {
            aer = Config.getFileConfig().createSection("entity-activation-range");
        }

        ConfigurationSection tickPer = Config.getFileConfig().getConfigurationSection("ticks-per");
        if (!Config.getFileConfig().contains("ticks-per")) {
            tickPer = Config.getFileConfig().createSection("ticks-per");
        }

        ConfigurationSection sl = Config.getFileConfig().getConfigurationSection("spawn-limits");
        if (!Config.getFileConfig().contains("spawn-limits")) {
            sl = Config.getFileConfig().createSection("spawn-limits");
        }

        // Version part of the craftbukkit package name
        String nmsVersion = Bukkit.getServer().getClass().getPackage().getName().replace(".", ",").split(",")[3];




        Class craftWorldClass = null;
        try {
            craftWorldClass = Class.forName("org.bukkit.craftbukkit." + nmsVersion + ".CraftWorld");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        Class craftServerClass = null;
        try {
            craftServerClass = Class.forName("org.bukkit.craftbukkit." + nmsVersion + ".CraftServer");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        for (World world : Bukkit.getWorlds()) {
            if (!Config.isWorldListed(world.getName())) continue;

            // Only worlds Config lists are changed. getHandle is called through reflection, and
            // spigotConfig is then read from the object it returns.
            Object craftWorld = craftWorldClass.cast(world);
            Object spigotConfig = null;
            try {
                spigotConfig = FieldUtils.readField(craftWorldClass.getDeclaredMethod("getHandle").invoke(craftWorld), "spigotConfig");
                // mob-spawn-range defaults to 3 and is narrowed to a byte.
                setField(spigotConfig, "mobSpawnRange", (byte) Config.getFileConfig().getInt("mob-spawn-range", 3));

                setField(spigotConfig, "tickInactiveVillagers", aer.getBoolean("tick-inactive-villagers"));

                setField(spigotConfig, "animalActivationRange", aer.getInt("animals"));

                setField(spigotConfig, "monsterActivationRange", aer.getInt("monsters"));

                setField(spigotConfig, "raiderActivationRange", aer.getInt("raiders"));

                setField(spigotConfig, "miscActivationRange", aer.getInt("misc"));

                world.setTicksPerAnimalSpawns(tickPer.getInt("animal-spawns", 20));

                world.setTicksPerMonsterSpawns(tickPer.getInt("monster-spawns", 6));

                // nerfSpawnerMobs is only read here, recording the value each world already had.
                nerfSpawnerWorlds.put(world.getName(), getBooleanField(spigotConfig, "nerfSpawnerMobs"));
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        // Server-wide spawn flags are written once, after the world loop. A missing key in
        // spawn-limits writes false.
        Object craftServer = craftServerClass.cast(Bukkit.getServer());

        setField(craftServer, "monsterSpawn", sl.getBoolean("monsters"));

        setField(craftServer, "animalSpawn", sl.getBoolean("animals"));

        setField(craftServer, "waterAnimalSpawn", sl.getBoolean("water-animals"));

        setField(craftServer, "ambientSpawn", sl.getBoolean("ambient"));

        Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN + "Override of spigot.yml and bukkit.yml configs completed");
    }
    /**
     * Gives false for any world that overrideSpigotConfigs did not record.
     */
    public boolean isNerfSpawner(World world){
        Boolean value = (Boolean) nerfSpawnerWorlds.get(world.getName());
        if (value == null){
            return false;
        }

        return value;
    }

    /**
     * IllegalAccessException and IllegalArgumentException from writeField are swallowed, so a
     * field that cannot be written stays as it was, with no message.
     */
    void setField(Object object, String fieldName, Object value) {
        try {
            FieldUtils.writeField(object, fieldName, value);
        } catch (IllegalAccessException e) {
        } catch (IllegalArgumentException e) {
        }


    }

    /**
     * Gives false when the field cannot be read.
     */
    boolean getBooleanField(Object object, String fieldName) {
        boolean s = false;
        try {
            s = (boolean) FieldUtils.readField(object, fieldName);
        } catch (IllegalAccessException e) {
        } catch (IllegalArgumentException e) {
        }

        return s;

    }

    /**
     * overrideSpigotConfigs runs on every version, while initNms runs only from 1.14 on.
     */
    public void setup() {
        if (MinecraftVersion.getVersion().getVersionId() >= MinecraftVersion.MC1_14_R1.getVersionId()) {
            initNms();
        }
        overrideSpigotConfigs();
    }


}
