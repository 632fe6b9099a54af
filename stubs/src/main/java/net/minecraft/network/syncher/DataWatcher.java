// Stand-in for the Minecraft server's entity data: its entries as sent to clients (from 1.19.3).
package net.minecraft.network.syncher;

public final class DataWatcher {
    private DataWatcher() {
    }

    /** One entry as the entity holds it (ProtocolLib looks the class up). */
    public static final class Item<T> {
    }

    /** One entry as sent: index, serializer, value. */
    public static final class b<T> {
        private int a;
        private DataWatcherSerializer<T> b;
        private T c;

        public b(int a, DataWatcherSerializer<T> b, T c) {
            this.a = a;
            this.b = b;
            this.c = c;
        }

        /** For the stand-in's packet listing. */
        public int index() {
            return a;
        }

        public T value() {
            return c;
        }
    }
}
