// The stand-in server's chunk: 16 by 16 columns of a world.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public class HostChunk implements Chunk {
    private final HostWorld world;
    private final int x, z;

    HostChunk(HostWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Block getBlock(int bx, int by, int bz) {
        return new HostBlock(world, (x << 4) + bx, by, (z << 4) + bz);
    }

    @Override
    public Entity[] getEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : world.getEntities()) {
            HostEntity h = (HostEntity) e;
            if (((int) Math.floor(h.x) >> 4) == x && ((int) Math.floor(h.z) >> 4) == z) out.add(e);
        }
        return out.toArray(new Entity[0]);
    }

    @Override
    public boolean isLoaded() {
        return world.isChunkLoaded(x, z);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HostChunk && ((HostChunk) o).world == world && ((HostChunk) o).x == x && ((HostChunk) o).z == z;
    }

    @Override
    public int hashCode() {
        return world.getName().hashCode() * 31 + x * 7919 + z;
    }
}
