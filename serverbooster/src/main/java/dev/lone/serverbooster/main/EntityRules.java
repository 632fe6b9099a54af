/*
 * Loads config_entity_limiter.yml through its base class, whose onLoad callback fills the world
 * set, log flag, ignored types, defaults and per-type rules. The limiter then calls getRule for an
 * entity, which falls back to the default chunk maximum when no rule exists.
 */
package dev.lone.serverbooster.main;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

/**
 * The entity limiter's settings (config_entity_limiter.yml): enabled worlds, the log switch,
 * ignored entity types and a rule per entity type; a type without a rule follows the defaults.
 */
public class EntityRules extends AbstractConfigFile
{
    private final Set<String> worlds = new HashSet<>();
    private final Set<EntityType> ignoredTypes = new HashSet<>();
    private final Map<String, TrackedEntityRule> rules = new HashMap<>();
    private boolean logEnabled;
    private DefaultLimits defaults;

    public EntityRules()
    {
        super("config_entity_limiter.yml");
    }

    @Override
    public void onLoad(boolean firstLoad)
    {
        // The list is added to, not replaced, and world names match exactly, case included.
        worlds.addAll(config.getStringList("worlds"));
        logEnabled = config.getBoolean("log", false);
        for (String type : config.getStringList("ignored-types"))
            ignoredTypes.add(EntityType.valueOf(type));
        defaults = new DefaultLimits(config);
        ConfigurationSection section = config.getConfigurationSection("rules");
        if (section != null)
            for (String type : section.getKeys(false))
                rules.put(type, new TrackedEntityRule(type, section.getInt(type + ".chunk_max", defaults.getChunkMax())));
    }

    @Override
    public void init()
    {
    }

    public boolean isWorldEnabled(String worldName)
    {
        return worlds.contains(worldName);
    }

    public boolean isLogEnabled()
    {
        return logEnabled;
    }

    public Set<EntityType> getIgnoredTypes()
    {
        return ignoredTypes;
    }

    public TrackedEntityRule getRule(Entity entity)
    {
        TrackedEntityRule rule = rules.get(entity.getType().name());
        // An unlisted type gets a new rule on each call, named after the type and holding the
        // default maximum.
        return rule != null ? rule : new TrackedEntityRule(entity.getType().name(), defaults.getChunkMax());
    }
}
