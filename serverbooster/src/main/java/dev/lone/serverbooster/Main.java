/*
 * Plugin entry point. onEnable fills shared static state: the instance, version flags, whether
 * GlowAPI and EpicBackpacks are enabled, and the config files. It then builds and starts the
 * feature objects in order. onDisable marks the plugin as disabling and stops the chunk throttler.
 * When a tracking handler exists, it also puts entities back into tracking and gives frozen AI
 * back. Other classes read these statics directly, so the values only hold after onEnable has run.
 */
package dev.lone.serverbooster;

import dev.lone.LoneLibs.nbt.nbtapi.utils.MinecraftVersion;
import dev.lone.serverbooster.main.BlockPhysicsLagDetector;
import dev.lone.serverbooster.main.ChunkThrottler;
import dev.lone.serverbooster.main.ChunkViewChecker;
import dev.lone.serverbooster.main.ChunkUnloadListener;
import dev.lone.serverbooster.main.ConfigFile;
import dev.lone.serverbooster.main.DroppedItemStackListener;
import dev.lone.serverbooster.main.ElytraOptimizer;
import dev.lone.serverbooster.main.EntityRules;
import dev.lone.serverbooster.main.HologramFixListener;
import dev.lone.serverbooster.main.ListenerRegistrar;
import dev.lone.serverbooster.main.PluginUtils;
import dev.lone.serverbooster.main.TpsCommandManager;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin
{
    /**
     * instance and plugin both point at this object; different classes read one or the other.
     */
    public static Main instance;
    public static Main plugin;
    public static ConfigFile holoConfig;
    public static ConfigFile langConfig;
    public static ConfigFile messages;
    /** Holds the settings file (config_tps.yml) and runs its TPS commands. */
    public static TpsCommandManager settings;
    public static BlockPhysicsLagDetector manager;
    public static boolean syncScheduling;
    public static boolean shiftedItemIndex;
    public static boolean is1_17OrNewer;
    public static boolean useDataValues;
    /** Whether dropped items may glow. */
    public static boolean glowSupported;
    public static boolean glowApiPresent;
    public static boolean epicBackpacksPresent;
    /**
     * Read through isDisabling() and reset to false at each enable.
     */
    private static boolean disabling;
    private EntityRules entityRules;
    private ChunkThrottler chunkThrottler;

    @Override
    public void onEnable()
    {
        // Set first: field initialisers of the classes created below read them.
        instance = this;
        plugin = this;
        disabling = false;
        // Each flag compares the running server with a fixed version. On a 1.16 server,
        // shiftedItemIndex is true while is1_17OrNewer and useDataValues are false.
        shiftedItemIndex = MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_14_R1);
        is1_17OrNewer = MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_17_R1);
        useDataValues = MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_19_R2);
        // Glowing entities exist on every supported version.
        glowSupported = MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_14_R1);
        // Checked once here, so a plugin enabled afterwards is not seen.
        glowApiPresent = Bukkit.getPluginManager().isPluginEnabled("GlowAPI");
        epicBackpacksPresent = Bukkit.getPluginManager().isPluginEnabled("EpicBackpacks");

        holoConfig = new ConfigFile("config_merge", true);
        langConfig = new ConfigFile("lang", true);
        messages = new ConfigFile("messages", true);
        settings = new TpsCommandManager();

        new PluginUtils(this).setup();

        chunkThrottler = new ChunkThrottler(this);
        chunkThrottler.start();
        manager = new BlockPhysicsLagDetector(this);
        manager.start();

        entityRules = new EntityRules();
        // Reads config_entity_limiter.yml, which EntityUtil.isWorldEnabled relies on from then on.
        entityRules.load(this);
        new ChunkUnloadListener();
        new ElytraOptimizer(this).enable();
        ListenerRegistrar.registerListener(new ChunkViewChecker(), this);
        ListenerRegistrar.registerListener(new HologramFixListener(), this);
        new DroppedItemStackListener(this);
    }

    @Override
    public void onDisable()
    {
        // Set before the steps below so that any code checking isDisabling() during them sees the
        // plugin going down.
        disabling = true;
        chunkThrottler.stop();
        // With no handler in PluginUtils.nms there is nothing to restore. Otherwise tracking and
        // ticking come back first, then AI.
        if (PluginUtils.nms != null)
        {
            PluginUtils.nms.trackAllWorlds();
            PluginUtils.nms.unfreezeAllWorlds();
        }
    }

    public EntityRules getEntityRules()
    {
        return entityRules;
    }

    /**
     * Static, so classes without a Main reference can ask.
     */
    public static boolean isDisabling()
    {
        return disabling;
    }
}
