// Stand-in for the Minecraft server's EntityTypes of v1_14_R1: one instance per entity type.
package net.minecraft.server.v1_14_R1;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.entity.EntityType;

public final class EntityTypes<T> {
    private static final Map<EntityType, EntityTypes<?>> BY_TYPE = new EnumMap<>(EntityType.class);
    /**
     * Only four named constants, unlike the server's, which names every type.
     */
    public static final EntityTypes<?> PLAYER = of(EntityType.PLAYER), ENDER_DRAGON = of(EntityType.ENDER_DRAGON),
            ITEM = of(EntityType.DROPPED_ITEM), ITEM_FRAME = of(EntityType.ITEM_FRAME);

    private EntityTypes() {
    }

    static EntityTypes<?> of(EntityType type) {
        return BY_TYPE.computeIfAbsent(type, t -> new EntityTypes<>());
    }
}
