/*
 * Rewrites outgoing entity metadata packets so the item stack shown for a dropped item has an
 * amount of 1, leaving the server's entity unchanged. It takes one of two paths depending on
 * Main.useDataValues: editing the packet's data value list in place, or rebuilding the watcher
 * list from the entity itself. Any exception is swallowed, and the packet is sent as it stands at
 * that point.
 */
package dev.lone.serverbooster.main;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.utility.MinecraftReflection;
import com.comphenix.protocol.wrappers.WrappedDataValue;
import com.comphenix.protocol.wrappers.WrappedDataWatcher;

import dev.lone.serverbooster.Main;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

//Sends dropped items' metadata to clients with an amount of 1
class EntityMetadataListener extends PacketAdapter
{
    final DroppedItemStackListener owner;

    EntityMetadataListener(DroppedItemStackListener owner, Plugin plugin, ListenerPriority priority, PacketType... types)
    {
        super(plugin, priority, types);
        this.owner = owner;
    }

    @Override
    public void onPacketSending(PacketEvent e)
    {
        if (e.isCancelled())
            return;
        // Packets for temporary players, which exist only before login completes, pass through
        // untouched.
        if (e.isPlayerTemporary())
            return;
        try
        {
            if (Main.useDataValues)//use DataValue instead of WrappedDataWatcherObject/WatchableObject
            {
                EntityMetadataPacket packet = new EntityMetadataPacket(e.getPacket());
                List<WrappedDataValue> list = packet.getDataValues();
                if (list == null)
                    return;
                for (WrappedDataValue dataValue : list)
                {
                    // Only the entry at the configured index whose raw value is a server ItemStack
                    // is changed, so values of other types at that index are left alone; the loop
                    // stops after the first match.
                    if (dataValue.getIndex() != DroppedItemStackListener.itemMetadataIndex)
                        continue;
                    if (!dataValue.getRawValue().getClass().equals(owner.itemStackClass))
                        continue;
                    // The stack is converted to a Bukkit stack, set to 1 and converted back into
                    // the packet's data value.
                    ItemStack dropped = MinecraftReflection.getBukkitItemStack(dataValue.getValue());
                    dropped.setAmount(1);
                    dataValue.setValue(MinecraftReflection.getMinecraftItemStack(dropped));
                    return;
                }
                return;
            }
            WrappedDataWatcher.Serializer itemStackSerializer = WrappedDataWatcher.Registry.getItemStackSerializer(false);

            EntityMetadataPacket packet = new EntityMetadataPacket(e.getPacket());
            Entity entity = packet.getEntity(e);
            if (entity.getType() == EntityType.DROPPED_ITEM)
            {
                Item item = (Item) entity;
                // The stack and the entity's watcher are both cloned, so setting the amount to 1
                // touches only what goes into this packet; the whole cloned watcher list then
                // replaces the packet's list.
                ItemStack newItem = item.getItemStack().clone();
                newItem.setAmount(1);
                WrappedDataWatcher m = WrappedDataWatcher.getEntityWatcher(item).deepClone();
                m.setObject(
                        new WrappedDataWatcher.WrappedDataWatcherObject(DroppedItemStackListener.itemMetadataIndex, itemStackSerializer),
                        newItem);
                e.getPacket().getWatchableCollectionModifier().write(0, m.getWatchableObjects());
            }
        }
        catch (Exception ignored)
        {
        }
    }
}
