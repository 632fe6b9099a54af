// ProtocolLib as present on a server, for the stand-in: its protocol manager (the members plugins
// call) and its packet registry for the stand-in's packets. Listeners see the packets the stand-in
// sends to its players through ProtocolLib's own PacketEvent and PacketContainer; a cancelled packet
// is not delivered.
package standin;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;
import com.comphenix.protocol.injector.packet.PacketRegistry;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class StandInProtocol implements InvocationHandler {
    private final List<PacketListener> listeners = new CopyOnWriteArrayList<>();

    /** Registers the stand-in's packet classes and makes this the manager ProtocolLibrary hands out. */
    static StandInProtocol install() {
        StandInProtocol protocol = new StandInProtocol();
        try {
            Class<?> registerClass = Class.forName("com.comphenix.protocol.injector.packet.PacketRegistry$Register");
            java.lang.reflect.Constructor<?> ctor = registerClass.getDeclaredConstructor();
            ctor.setAccessible(true);
            Object register = ctor.newInstance();
            Method registerPacket = registerClass.getMethod("registerPacket", PacketType.class, Class.class, PacketType.Sender.class);
            registerPacket.setAccessible(true);
            registerPacket.invoke(register, PacketType.Play.Server.MAP_CHUNK, net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket.class, PacketType.Sender.SERVER);
            registerPacket.invoke(register, PacketType.Play.Server.ENTITY_METADATA, net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata.class, PacketType.Sender.SERVER);
            setStatic(PacketRegistry.class, "REGISTER", register);
            setStatic(PacketRegistry.class, "INITIALIZED", true);
            setStatic(ProtocolLibrary.class, "manager", Proxy.newProxyInstance(StandInProtocol.class.getClassLoader(), new Class[]{ProtocolManager.class}, protocol));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return protocol;
    }

    private static void setStatic(Class<?> c, String name, Object value) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "addPacketListener":
                listeners.add((PacketListener) args[0]);
                listeners.sort(Comparator.comparing(l -> l.getSendingWhitelist().getPriority()));
                return null;
            case "removePacketListener":
                listeners.remove(args[0]);
                return null;
            case "removePacketListeners":
                listeners.removeIf(l -> l.getPlugin() == args[0]);
                return null;
            case "sendServerPacket":
                send((HostEntity) args[0], (PacketContainer) args[1], args.length < 3 || (Boolean) args[2]);
                return null;
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "StandInProtocolManager";
            default:
                // Any manager method not handled above throws here, whereas ProtocolLib's own
                // manager implements it.
                throw new UnsupportedOperationException("The stand-in's ProtocolManager has no " + method.getName());
        }
    }

    /** Sends a packet to a player: listeners first (unless not filtered), then delivery unless cancelled. */
    public boolean send(HostEntity player, PacketContainer packet, boolean filters) {
        if (filters) {
            PacketEvent event = PacketEvent.fromServer(this, packet, (Player) player);
            for (PacketListener l : listeners)
                if (l.getSendingWhitelist().getTypes().contains(packet.getType())) l.onPacketSending(event);
            if (event.isCancelled()) return false;
            packet = event.getPacket();
        }
        // Nothing goes to a client here. Delivery only appends a text line to the player's packets
        // list: the packet type, its integer fields and, for entity data, each index and value.
        // ProtocolLib instead writes the packet to the player's connection.
        StringBuilder line = new StringBuilder(packet.getType().name());
        for (Integer i : packet.getIntegers().getValues()) line.append(' ').append(i);
        if (packet.getHandle() instanceof net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata)
            for (net.minecraft.network.syncher.DataWatcher.b<?> entry : ((net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata) packet.getHandle()).values())
                line.append(" [").append(entry.index()).append("] ").append(entry.value() instanceof net.minecraft.world.item.ItemStack
                        ? ((net.minecraft.world.item.ItemStack) entry.value()).stack : entry.value());
        synchronized (player.packets) {
            player.packets.add(line.toString());
        }
        return true;
    }

    /** Sends a chunk packet to a player. */
    public boolean sendChunk(HostEntity player, int x, int z) {
        return send(player, new PacketContainer(PacketType.Play.Server.MAP_CHUNK, new net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket(x, z)), true);
    }

    /**
     * Sends a dropped item's stack as entity data (the data-value form of 1.19.3 and newer), at the
     * emulated version's index of that entry.
     */
    public boolean sendItemData(HostEntity player, HostEntity item) {
        String v = ((StandInServer) org.bukkit.Bukkit.getServer()).getNmsVersion();
        int index = v.compareTo("v1_17") > 0 ? 8 : 7;
        Object stack = new net.minecraft.world.item.ItemStack(item.getItemStack().clone());
        List<net.minecraft.network.syncher.DataWatcher.b<?>> values = new java.util.ArrayList<>();
        values.add(new net.minecraft.network.syncher.DataWatcher.b<>(index, net.minecraft.network.syncher.DataWatcherSerializer.ITEM_STACK, stack));
        return send(player, new PacketContainer(PacketType.Play.Server.ENTITY_METADATA, new net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata(item.getEntityId(), values)), true);
    }

    public void removeListeners(Plugin plugin) {
        listeners.removeIf(l -> l.getPlugin() == plugin);
    }
}
