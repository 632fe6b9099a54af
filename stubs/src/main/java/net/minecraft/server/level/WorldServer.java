// Stand-in for the Minecraft server's WorldServer of 1.17 and newer: each obfuscated member answers
// what it means in the emulated version (standin.Obfuscation).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.phys.AxisAlignedBB;

public class WorldServer extends net.minecraft.world.level.World {
    private final ChunkProviderServer chunkProvider = new ChunkProviderServer(this);
    /** The entity manager under 1.17's and 1.18's field names; d() gives the entities by id. */
    public final EntityManager G = new EntityManager(), O = G;

    public class EntityManager {
        public LevelEntityGetter d() {
            return new LevelEntityGetter(host);
        }
    }

    public WorldServer(standin.HostWorld host) {
        super(host);
    }

    @SuppressWarnings("unchecked")
    private <T> T answer(String name) {
        // Any other meaning throws here, while the server's methods just return their value.
        switch (standin.Obfuscation.meaning("WorldServer", name)) {
            case "chunkProvider":
                return (T) chunkProvider;
            case "isClientSide":
                return (T) Boolean.FALSE;
            case "entityLookup":
                return (T) new LevelEntityGetter(host);
            default:
                throw new IllegalStateException(name);
        }
    }

    public ChunkProviderServer l() {
        return answer("l");
    }

    public ChunkProviderServer k() {
        return answer("k");
    }

    public boolean c() {
        return answer("c");
    }

    public LevelEntityGetter G() {
        return answer("G");
    }

    public LevelEntityGetter E() {
        return answer("E");
    }

    public LevelEntityGetter F() {
        return answer("F");
    }

    /** The Bukkit world. */
    public org.bukkit.World getWorld() {
        return host;
    }

    /** The chunk provider (1.17). */
    public ChunkProviderServer getChunkProvider() {
        return chunkProvider;
    }

    /** The entities inside the box (1.17's name). */
    public List<Entity> getEntities(Entity except, AxisAlignedBB box, Predicate<? super Entity> filter) {
        return a(except, box, filter);
    }

    /** The entities inside the box, but the given one, that pass the filter. */
    public List<Entity> a(Entity except, AxisAlignedBB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (org.bukkit.entity.Entity e : host.getEntities()) {
            Entity nms = (Entity) ((standin.HostEntity) e).handle;
            org.bukkit.Location l = e.getLocation();
            // Tests the entity's position, not the bounding box overlap the server tests.
            if (nms != except && box.contains(l.getX(), l.getY(), l.getZ()) && filter.test(nms)) out.add(nms);
        }
        return out;
    }
}
