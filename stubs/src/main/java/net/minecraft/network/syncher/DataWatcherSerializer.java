// Stand-in for the Minecraft server's entity data serializer: which type of value an entry holds.
package net.minecraft.network.syncher;

public final class DataWatcherSerializer<T> {
    public static final DataWatcherSerializer<Object> ITEM_STACK = new DataWatcherSerializer<>();

    private DataWatcherSerializer() {
    }
}
