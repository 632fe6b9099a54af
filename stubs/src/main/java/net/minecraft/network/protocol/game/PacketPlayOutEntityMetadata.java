// Stand-in for the Minecraft server's entity data packet (ENTITY_METADATA): the entity id and the
// changed entries.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.syncher.DataWatcher;

public class PacketPlayOutEntityMetadata implements net.minecraft.network.protocol.Packet<Object> {
    private final int id;
    private final List<DataWatcher.b<?>> packedItems;

    public PacketPlayOutEntityMetadata(int id, List<DataWatcher.b<?>> packedItems) {
        this.id = id;
        this.packedItems = packedItems;
    }

    /** For the stand-in's packet listing. */
    public int id() {
        return id;
    }

    public List<DataWatcher.b<?>> values() {
        return packedItems;
    }
}
