// The stand-in server's world: its entities, loaded chunks, the tracker map (entity id to tracked
// entity) and spawn settings. Each emulated version's CraftWorld extends it and adds getHandle().
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

public abstract class HostWorld implements World {
    /**
     * A fresh random UUID is made on every construction, so a world of the same name gets a new
     * UID each run, unlike CraftBukkit, which keeps a world's UID in its uid.dat file across
     * restarts.
     */
    private final UUID uid = UUID.randomUUID();
    private final Map<Integer, HostEntity> entities = new LinkedHashMap<>();
    private final Map<Long, HostChunk> chunks = new LinkedHashMap<>();
    private final Map<Long, List<HostEntity>> savedChunks = new HashMap<>();
    /** Entity id to tracked entity: what the version's chunk map tracks. */
    public final Map<Integer, Object> tracker = new ConcurrentHashMap<>();
    String name;
    StandInServer server;
    /** The version's server-side (NMS) world. */
    public Object handle;
    private long ticksPerAnimalSpawns = 400, ticksPerMonsterSpawns = 1;
    public boolean storm;

    static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xffffffffL);
    }

    synchronized void addEntity(HostEntity e) {
        e.world = this;
        getChunkAt((int) Math.floor(e.x) >> 4, (int) Math.floor(e.z) >> 4);
        entities.put(e.getEntityId(), e);
        ((NmsEntity) e.handle).setWorld(handle);
        ((NmsWorld) handle).added((NmsEntity) e.handle);
    }

    synchronized void removeEntity(HostEntity e) {
        entities.remove(e.getEntityId());
        tracker.remove(e.getEntityId());
        ((NmsWorld) handle).removed((NmsEntity) e.handle);
    }

    public synchronized HostEntity getEntity(int id) {
        return entities.get(id);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public synchronized List<Entity> getEntities() {
        return new ArrayList<>(entities.values());
    }

    @Override
    public synchronized List<LivingEntity> getLivingEntities() {
        List<LivingEntity> out = new ArrayList<>();
        for (HostEntity e : entities.values()) if (e instanceof LivingEntity) out.add((LivingEntity) e);
        return out;
    }

    @Override
    public synchronized List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (HostEntity e : entities.values()) if (e instanceof Player && e.online) out.add((Player) e);
        return out;
    }

    @Override
    public synchronized Chunk[] getLoadedChunks() {
        return chunks.values().toArray(new Chunk[0]);
    }

    /** Loads the chunk if needed, as a real server does on access; entities saved with it come back. */
    @Override
    public Chunk getChunkAt(int x, int z) {
        HostChunk chunk;
        List<HostEntity> saved;
        synchronized (this) {
            chunk = chunks.get(key(x, z));
            if (chunk != null) return chunk;
            chunk = new HostChunk(this, x, z);
            chunks.put(key(x, z), chunk);
            saved = savedChunks.remove(key(x, z));
            if (saved != null) for (HostEntity e : saved) addEntity(e);
        }
        if (server != null) server.callEvent(new ChunkLoadEvent(chunk, false));
        return chunk;
    }

    @Override
    public synchronized boolean isChunkLoaded(int x, int z) {
        return chunks.containsKey(key(x, z));
    }

    /** Unloads a chunk: the unload event, then its entities (not players) are saved with it. */
    public void unloadChunk(int x, int z) {
        HostChunk chunk;
        synchronized (this) {
            chunk = chunks.get(key(x, z));
        }
        if (chunk == null) return;
        if (server != null) server.callEvent(new ChunkUnloadEvent(chunk));
        synchronized (this) {
            List<HostEntity> saved = new ArrayList<>();
            for (Entity e : chunk.getEntities())
                if (!(e instanceof Player)) {
                    removeEntity((HostEntity) e);
                    saved.add((HostEntity) e);
                }
            savedChunks.put(key(x, z), saved);
            chunks.remove(key(x, z));
        }
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new HostBlock(this, x, y, z);
    }

    @Override
    public synchronized Collection<Entity> getNearbyEntities(Location l, double dx, double dy, double dz) {
        BoundingBox box = BoundingBox.of(l, dx, dy, dz);
        List<Entity> out = new ArrayList<>();
        // Only an entity whose position point lies inside the box is returned here, unlike
        // CraftBukkit, which returns any entity whose own bounding box overlaps the box.
        for (HostEntity e : entities.values()) if (box.contains(e.x, e.y, e.z)) out.add(e);
        return out;
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        return server.spawn(this, type, location.getX(), location.getY(), location.getZ());
    }

    @Override
    public Item dropItem(Location location, ItemStack item) {
        Item drop = (Item) server.spawn(this, EntityType.DROPPED_ITEM, location.getX(), location.getY(), location.getZ(), item);
        return drop;
    }

    @Override
    public boolean hasStorm() {
        return storm;
    }

    @Override
    public void setTicksPerAnimalSpawns(int ticks) {
        ticksPerAnimalSpawns = ticks;
    }

    @Override
    public void setTicksPerMonsterSpawns(int ticks) {
        ticksPerMonsterSpawns = ticks;
    }

    @Override
    public long getTicksPerAnimalSpawns() {
        return ticksPerAnimalSpawns;
    }

    @Override
    public long getTicksPerMonsterSpawns() {
        return ticksPerMonsterSpawns;
    }
}
