// Stand-in for the Minecraft server's EntityTypes of v1_16_R3: one instance per entity type.
package net.minecraft.server.v1_16_R3;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.entity.EntityType;

/**
 * Empty instances made lazily per Bukkit type, not registered server types.
 */
public final class EntityTypes<T> {
    private static final Map<EntityType, EntityTypes<?>> BY_TYPE = new EnumMap<>(EntityType.class);
    public static final EntityTypes<?> ITEM = of(EntityType.DROPPED_ITEM), ITEM_FRAME = of(EntityType.ITEM_FRAME),
            ARMOR_STAND = of(EntityType.ARMOR_STAND), VILLAGER = of(EntityType.VILLAGER);

    private EntityTypes() {
    }

    static EntityTypes<?> of(EntityType type) {
        return BY_TYPE.computeIfAbsent(type, t -> new EntityTypes<>());
    }
}
