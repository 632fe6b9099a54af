package dev.lone.serverbooster.main;

// Slot is stored in the third integer field
public class ModernSetSlotPacket extends SetSlotPacket
{
    /**
     * In this layout the slot is read from the third integer field, not the second.
     */
    @Override
    public int getSlot()
    {
        return handle.getIntegers().read(2);
    }

    @Override
    public void setSlot(int value)
    {
        handle.getIntegers().write(2, value);
    }
}
