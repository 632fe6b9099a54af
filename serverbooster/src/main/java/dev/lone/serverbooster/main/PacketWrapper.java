package dev.lone.serverbooster.main;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;

/**
 * Base of the typed packet wrappers: the ProtocolLib packet they read and write.
 */
public abstract class PacketWrapper
{
    protected PacketContainer handle;

    protected PacketWrapper(PacketContainer handle, PacketType type)
    {
        // A container of any other type is rejected before handle is set, so handle always matches
        // the type the subclass passes in.
        if (handle.getType() != type)
            throw new IllegalArgumentException(handle.getHandle() + " is not a packet of type " + type);
        this.handle = handle;
    }

    public PacketContainer getHandle()
    {
        return handle;
    }
}
