package dev.lone.serverbooster.entities_tracking.nms;

import dev.lone.serverbooster.Main;

import lonelibs.net.kyori.adventure.text.Component;
import lonelibs.net.kyori.adventure.text.TranslatableComponent;
import lonelibs.net.kyori.adventure.text.flattener.ComponentFlattener;
import lonelibs.net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.plugin.Plugin;

/**
 * Entity tracking and ticking for one server version; Nms.create() picks the implementation.
 */
public interface INms
{
    /** Starts the optimizer and restore tasks. */
    void register(Plugin plugin);

    /** Adds the configured worlds. */
    void initialize();

    /**
     * Adds the named world to the per-world data.
     */
    void enableWorld(String worldName);

    /**
     * Removes the named world from the per-world data.
     */
    void disableWorld(String worldName);

    /** Puts every entity of every listed world back into tracking and ticking. */
    void trackAllWorlds();

    /** Puts every entity of the world back into tracking and ticking. */
    void handleUnload(World world);

    /** Gives AI back to the entities the plugin froze, in every listed world. */
    void unfreezeAllWorlds();

    /** Gives AI back to the entities the plugin froze in the world. */
    void fixAi(World world);

    /** Optimizes the listed worlds now and returns how many entities were optimized. */
    int optimizeNow();

    /**
     * BoosterBootstrap calls this from an asynchronous timer, not from the main thread.
     */
    double getTps();

    /** Without a server-side awareness flag (1.14, 1.15), an entity is aware while it has its AI. */
    default boolean isAware(Entity entity)
    {
        // Entities that are not living have no AI, so they always count as aware.
        return !(entity instanceof LivingEntity) || ((LivingEntity) entity).hasAI();
    }

    /** The translation key of the material. */
    default String getTranslationKey(Material material)
    {
        // For example, STONE gives "block.minecraft.stone" and DIAMOND gives
        // "item.minecraft.diamond".
        return (material.isBlock() ? "block" : "item") + ".minecraft." + material.name().toLowerCase();
    }

    /**
     * Sets the entity's custom name from a component. Without server-side components (1.14, 1.15)
     * it is legacy text, translated names taken from the language file.
     */
    default void setCustomName(Entity entity, Component component)
    {
        // The language file is keyed with dashes instead of dots, so "entity.minecraft.zombie" is
        // looked up as "entity-minecraft-zombie".
        ComponentFlattener names = ComponentFlattener.basic().toBuilder().mapper(TranslatableComponent.class, t -> {
            String name = Main.langConfig.getString(t.key().replace('.', '-'));
            // When the lookup gives null, the raw key is shown in the name.
            return name != null ? name : t.key();
        }).build();
        entity.setCustomName(LegacyComponentSerializer.builder().flattener(names).build().serialize(component));
    }
}
