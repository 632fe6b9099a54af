package dev.lone.serverbooster.main;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.WrappedDataValue;
import com.comphenix.protocol.wrappers.WrappedWatchableObject;

import java.util.List;

import org.bukkit.World;
import org.jetbrains.annotations.Nullable;

/**
 * Typed accessors for ENTITY_METADATA packets, built on ProtocolLib field modifiers.
 */
public class EntityMetadataPacket extends PacketWrapper
{
    public static final PacketType type = PacketType.Play.Server.ENTITY_METADATA;

    public EntityMetadataPacket()
    {
        super(new PacketContainer(type), type);
        // Fills every field with defaults so the getters do not read null from a new packet.
        handle.getModifier().writeDefaults();
    }

    public EntityMetadataPacket(PacketContainer packet)
    {
        super(packet, type);
    }

    /**
     * Retrieve Entity ID.
     * <p>
     * Notes: entity's ID
     *
     * @return The current Entity ID
     */
    public int getEntityId()
    {
        return handle.getIntegers().read(0);
    }

    /**
     * Set Entity ID.
     *
     * @param value - new value.
     */
    public void setEntityId(int value)
    {
        handle.getIntegers().write(0, value);
    }

    /**
     * Retrieve the entity of this metadata.
     *
     * @param world - the current world of the entity and client.
     * @return The entity of this metadata.
     */
    public org.bukkit.entity.Entity getEntity(World world)
    {
        // Gives null when no entity with this id is found in the given world.
        return handle.getEntityModifier(world).read(0);
    }

    /**
     * Retrieve the entity of this metadata.
     *
     * @param event - the packet event.
     * @return The entity of this metadata.
     */
    public org.bukkit.entity.Entity getEntity(PacketEvent event)
    {
        // The player's world is used, since the entity must be in the same world as the client it
        // is sent to.
        return getEntity(event.getPlayer().getWorld());
    }

    public List<WrappedWatchableObject> getWatchableObjects()
    {
        return handle.getWatchableCollectionModifier().read(0);
    }

    public void setWatchableObjects(List<WrappedWatchableObject> values)
    {
        handle.getWatchableCollectionModifier().write(0, values);
    }

    /**
     * Null when the packet has no data-value list.
     */
    public @Nullable List<WrappedDataValue> getDataValues()
    {
        return handle.getDataValueCollectionModifier().read(0);
    }
}
