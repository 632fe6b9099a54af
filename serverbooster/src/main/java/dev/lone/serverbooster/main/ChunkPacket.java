/*
 * Wraps an outgoing chunk packet together with the player receiving it and the chunk coordinates
 * read from it. The throttling listener uses the squared distance to decide whether the packet may
 * be held back. It uses the key to recognise a packet that ChunkThrottler itself is resending.
 */
package dev.lone.serverbooster.main;

import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.reflect.StructureModifier;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class ChunkPacket
{
    public final Player player;
    public final PacketContainer packet;
    public final int chunkX;
    public final int chunkZ;

    public ChunkPacket(Player p, PacketContainer packet)
    {
        this.player = p;
        this.packet = packet;
        // The first two integer fields of the packet are read as chunk x and chunk z.
        StructureModifier<Integer> ints = packet.getIntegers();
        chunkX = ints.read(0);
        chunkZ = ints.read(1);
    }

    public int getChunkDistance()
    {
        Player p = getPlayer();
        if (p != null)
        {
            Vector chunkV = WorldUtils.getChunkVector(p.getLocation());
            // This is the squared distance in chunks, with no square root: a player in chunk (0,0)
            // and a packet for chunk (3,4) give 9 + 16 = 25.
            int distance = (chunkX - chunkV.getBlockX()) * (chunkX - chunkV.getBlockX()) + (chunkZ - chunkV.getBlockZ()) * (chunkZ - chunkV.getBlockZ());
            return distance;
        }
        return 0;
    }

    public Player getPlayer()
    {
        return player;
    }

    public String getKey()
    {
        // For chunk (3,-2) the key is the player's string form followed by "x3z-2", so the same
        // chunk for another player gets a different key.
        return player.toString() + 'x' + chunkX + 'z' + chunkZ;
    }
}
