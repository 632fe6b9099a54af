// Stand-in for the Minecraft server's EntityTypes of 1.17 and newer: one instance per entity type;
// each version's field name for a type refers to that instance (no name means two types). It is a
// Number only so that Entity.ae(), an id in one version and a type in others, can be compared with it.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.entity.EntityType;

public final class EntityTypes extends Number {
    private static final Map<EntityType, EntityTypes> BY_TYPE = new EnumMap<>(EntityType.class);
    private static final EntityTypes ITEM = of(EntityType.DROPPED_ITEM), ITEM_FRAME = of(EntityType.ITEM_FRAME),
            ARMOR_STAND = of(EntityType.ARMOR_STAND), VILLAGER = of(EntityType.VILLAGER);
    // dropped item, item frame, armor stand and villager under each version's names
    public static final EntityTypes Q = ITEM, R = ITEM_FRAME, c = ARMOR_STAND, aV = VILLAGER;
    public static final EntityTypes U = ITEM, V = ITEM_FRAME, d = ARMOR_STAND, ba = VILLAGER;
    public static final EntityTypes ad = ITEM, af = ITEM_FRAME, bf = VILLAGER;
    public static final EntityTypes ae = ITEM, ag = ITEM_FRAME, bg = VILLAGER;
    private final EntityType type;

    private EntityTypes(EntityType type) {
        this.type = type;
    }

    public static EntityTypes of(EntityType type) {
        return BY_TYPE.computeIfAbsent(type, EntityTypes::new);
    }

    public int intValue() {
        // The Bukkit enum ordinal, not the server's registry id.
        return type.ordinal();
    }

    public long longValue() {
        return type.ordinal();
    }

    public float floatValue() {
        return type.ordinal();
    }

    public double doubleValue() {
        return type.ordinal();
    }

    @Override
    public String toString() {
        return type.name().toLowerCase();
    }
}
