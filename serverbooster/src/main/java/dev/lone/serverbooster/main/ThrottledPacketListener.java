/*
 * Decides, for each outgoing chunk packet, whether to let it through or to cancel it and queue it
 * in the ChunkThrottler for later resending. A packet is queued only when all of these hold: TPS
 * is at or below minTps or ping is at or above maxPing, the player is in a configured world, the
 * chunk is not near, and the packet is not one the throttler just resent.
 */
package dev.lone.serverbooster.main;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

class ThrottledPacketListener extends PacketAdapter
{
    final ChunkThrottler throttler;

    ThrottledPacketListener(ChunkThrottler chunkThrottler, Plugin plugin, PacketType... types)
    {
        super(plugin, types);
        this.throttler = chunkThrottler;
    }

    @Override
    public void onPacketSending(PacketEvent event)
    {
        // Temporary players exist only before login completes and support few Player methods, so
        // their packets are left alone.
        if (event.isPlayerTemporary())
        {
            return;
        }

        if (ServerStats.getInstance().getTps() <= throttler.minTps || ServerStats.getInstance().getPing(event.getPlayer()) >= throttler.maxPing)
        {
            Player p = event.getPlayer();
            if (!throttler.worlds.contains(p.getWorld().getName()))
            {
                return;
            }

            ChunkPacket s = new ChunkPacket(p, event.getPacket());
            // getChunkDistance is squared, so the threshold of 48 lets through chunks within about
            // 6.9 chunks (the square root of 48) of the player.
            if (s.getChunkDistance() < throttler.minChunkDistance)
            {
                if (throttler.debug)
                {
                    plugin.getLogger().info(String.format("Skipped chunk too near, distance: %d, Player: %s", s.getChunkDistance(), p.getName()));
                }
                return;
            }
            String key = s.getKey();

            // if we sent this chunk to a player, don't cancel the packet.
            if (!throttler.sentChunks.contains(key))
            {
                if (!throttler.queuesByPlayer.containsKey(s.player))
                {
                    throttler.queuesByPlayer.put(s.player, new ConcurrentLinkedQueue<ChunkPacket>());
                }
                ConcurrentLinkedQueue<ChunkPacket> q = (ConcurrentLinkedQueue<ChunkPacket>) throttler.queuesByPlayer.get(s.player);
                q.add(s);
                // Cancelling stops this send; the queued ChunkPacket keeps the packet so the timer
                // can send it later.
                event.setCancelled(true);
                throttler.queuedCount++;
            }
            else
            {
                // This is the throttler's own resend, so the key is removed and a later packet for
                // the same chunk is judged afresh.
                throttler.sentChunks.remove(key);
            }
        }
    }
}
