// The stand-in server's block: a position in a world.
package standin;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

public class HostBlock implements Block {
    private final HostWorld world;
    private final int x, y, z;

    HostBlock(HostWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public World getWorld() {
        return world;
    }

    public Chunk getChunk() {
        return world.getChunkAt(x >> 4, z >> 4);
    }

    /** The stand-in keeps no block types: every block is stone. */
    public org.bukkit.Material getType() {
        return org.bukkit.Material.STONE;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }
}
