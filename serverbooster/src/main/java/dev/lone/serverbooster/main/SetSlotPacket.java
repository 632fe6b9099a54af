/*
 * Wraps a ProtocolLib set-slot packet and reads or writes its window id, slot and item by field
 * position.
 */
package dev.lone.serverbooster.main;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;

import org.bukkit.inventory.ItemStack;

public class SetSlotPacket extends PacketWrapper
{
    public static final PacketType type = PacketType.Play.Server.SET_SLOT;

    public SetSlotPacket()
    {
        super(new PacketContainer(type), type);
        // The new packet's fields are filled with default values before any getter or setter is
        // used.
        handle.getModifier().writeDefaults();
    }

    public SetSlotPacket(PacketContainer packet)
    {
        super(packet, type);
    }

    public int getWindowId()
    {
        return handle.getIntegers().read(0);
    }

    public void setWindowId(int value)
    {
        handle.getIntegers().write(0, value);
    }

    /**
     * The slot comes from the second integer field; ModernSetSlotPacket overrides both slot
     * methods to use the third.
     */
    public int getSlot()
    {
        return handle.getIntegers().read(1);
    }

    public void setSlot(int value)
    {
        handle.getIntegers().write(1, value);
    }

    public ItemStack getItemStack()
    {
        return handle.getItemModifier().read(0);
    }

    public void setItemStack(ItemStack value)
    {
        handle.getItemModifier().write(0, value);
    }
}
