/*
 * Holds back chunk packets for players in configured worlds while the server is slow or their ping
 * is high, and releases them gradually. ThrottledPacketListener cancels each qualifying packet and
 * appends it to that player's queue in queuesByPlayer. An async timer drains the queues
 * round-robin and resends the packets through sendChunk. sentChunks links the two sides: sendChunk
 * records a key before resending, and the listener lets a packet with a recorded key pass once.
 * All settings are read in start, which registers nothing unless the TPS option is enabled.
 */
package dev.lone.serverbooster.main;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketListener;

import dev.lone.serverbooster.Main;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.plugin.Plugin;

public class ChunkThrottler implements Listener
{
    private Plugin plugin;
    private ProtocolManager protocolManager;
    /**
     * Incremented by the listener for each queued packet and decremented by the timer for each
     * released one, never below 0.
     */
    int queuedCount = 0;
    /**
     * Weak keys let an offline Player drop out even without a quit event. The map is shared by the
     * packet thread, the main thread and the async timer, so it is synchronized.
     */
    Map queuesByPlayer = Collections.synchronizedMap(new WeakHashMap());//<Player, ConcurrentLinkedQueue<ChunkPacket>>
    /**
     * A key stays here from the resend until the listener sees that packet, so the resent copy is
     * not cancelled and queued again.
     */
    Set sentChunks = Collections.synchronizedSet(new HashSet<String>()); //key: player + chunk x,z
    private PacketListener packetListener;
    private int tickPeriod = 5; // every 5 ticks, send some chunks.
    private int chunksPerTick = 6; // how many rounds to run each time, one chunk per player each round.
    int minChunkDistance = 48; // chunks nearer than this (as computed by ChunkPacket#getChunkDistance) are not queued.
    float minTps;
    float maxPing;
    boolean debug = false;
    HashSet worlds;

    public ChunkThrottler(Plugin plugin)
    {
        this.plugin = plugin;
        protocolManager = ProtocolLibrary.getProtocolManager();
    }

    public void start()
    {
        // With this option off, no listener or timer is registered, chunk packets are never
        // throttled, and worlds stays null.
        if (Main.settings.config.getBoolean("slow-down-chunk-packets.when-tps-below.enabled"))
        {
            // The defaults are 19 TPS and 200 ms of ping; throttling starts at or past either
            // threshold.
            minTps = Main.settings.config.getFloat("slow-down-chunk-packets.when-tps-below.value", 19F);
            maxPing = Main.settings.config.getFloat("slow-down-chunk-packets.when-high-player-ping.value", 200F);

            // World names are matched exactly against p.getWorld().getName().
            worlds = new HashSet(Main.settings.config.getStringList("slow-down-chunk-packets.worlds"));

            Bukkit.getPluginManager().registerEvents(this, plugin);

            packetListener = new ThrottledPacketListener(this,
                    plugin,
                    PacketType.Play.Server.MAP_CHUNK);

            protocolManager.addPacketListener(packetListener);
            // Runs off the main thread every 5 ticks after a first delay of 5 ticks. Each of the 6
            // rounds sends at most one packet per player, so one run gives a player up to 6
            // packets, or 24 per second at 20 ticks per second.
            Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () ->
            {
                for (int i = 0; i < chunksPerTick; i++)
                {
                    ChunkPacket s = null;
                /*
                 put 1 players chunk at a time, then iterate up until we reach the number of players
                */
                    if (queuesByPlayer.isEmpty())
                    {
                        // Ends the whole run, not only this round, once no player has a queue.
                        return;
                    }

                    // Holding the map's own lock keeps the listener and event handlers from
                    // changing it while its key set is iterated, as a synchronizedMap requires.
                    synchronized (queuesByPlayer)
                    {
                        for (Object key : queuesByPlayer.keySet())
                        {
                            ConcurrentLinkedQueue<ChunkPacket> queue = (ConcurrentLinkedQueue<ChunkPacket>) queuesByPlayer.get(key);
                            // An empty queue is skipped but stays in the map until a player event
                            // removes it or the Player key is collected.
                            if (queue.isEmpty())
                            {
                                continue;
                            }
                            if (queuedCount > 0)
                            {
                                queuedCount--;
                            }

                            s = queue.poll();
                            // The packet is resent from the timer thread, not the main thread.
                            sendChunk(s, s.getPlayer());
                        }
                    }
                }
            }, tickPeriod, tickPeriod);

            if (debug)
            {
                // Debug only: on the main thread, after 20 ticks and then every 100, logs how many
                // players have queues and the length of each.
                Bukkit.getScheduler().runTaskTimer(plugin, () ->
                {
                    plugin.getLogger().info("Chunk Queue Sizes: (" + queuesByPlayer.size() + ")");
                    for (Object key : queuesByPlayer.keySet())
                    {
                        plugin.getLogger().info("  " + key + ": " + ((ConcurrentLinkedQueue) queuesByPlayer.get(key)).size());
                    }
                }, 20, 100);
            }
        }
    }

    public void stop()
    {
        if (packetListener != null)
        {
            // packetListener is null when start never registered one.
            protocolManager.removePacketListener(packetListener);
        }
    }


    /**
     * Send a chunk to a player.
     *
     * @param chunkPacket Chunk packet.
     * @param p           Player to receive chunk
     */
    public void sendChunk(ChunkPacket chunkPacket, Player p)
    {
        // A null or offline player gets nothing, and no key is recorded.
        if (p != null && p.isOnline())
        {
            // The key must be added before sendServerPacket, because the listener checks
            // sentChunks when this packet passes through it. Without the key it would cancel and
            // queue the packet again.
            sentChunks.add(chunkPacket.getKey());
            try
            {
                protocolManager.sendServerPacket(p, chunkPacket.packet);
                if (debug)
                {
                    plugin.getLogger().info(String.format("Sent chunk to %s %s", p.getName(), chunkPacket.getKey()));
                }
            }
            catch (Exception e)
            {
                // On failure the exception is only printed; the packet is not requeued and its key
                // stays in sentChunks.
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops the player's whole queue, so packets still in it are never sent.
     */
    private void removePlayer(Player p)
    {
        queuesByPlayer.remove(p);
    }

    @EventHandler
    private void onPlayerQuit(PlayerQuitEvent e)
    {
        removePlayer(e.getPlayer());
    }

    @EventHandler
    private void onPlayerTeleport(PlayerTeleportEvent e)
    {
        removePlayer(e.getPlayer());
    }

    @EventHandler
    private void onPlayerRespawn(PlayerRespawnEvent e)
    {
        removePlayer(e.getPlayer());
    }

    @EventHandler
    private void onPlayerDeath(PlayerDeathEvent e)
    {
        removePlayer(e.getEntity());
    }

    @EventHandler
    private void onPluginDisable(PluginDisableEvent e)
    {
        // Compares plugin names, so only this plugin's own disable removes the packet listener.
        if (e.getPlugin().getName().equals(this.plugin.getName()))
        {
            this.stop();
        }
    }
}
