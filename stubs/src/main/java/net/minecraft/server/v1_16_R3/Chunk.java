// Stand-in for the Minecraft server's Chunk of v1_16_R3: its entities in 16 slices of 16 blocks' height.
package net.minecraft.server.v1_16_R3;

import java.util.ArrayList;
import java.util.List;

public class Chunk {
    public final List<Entity>[] entitySlices;

    @SuppressWarnings("unchecked")
    Chunk(org.bukkit.Chunk chunk) {
        entitySlices = new List[16];
        for (int i = 0; i < 16; i++) entitySlices[i] = new ArrayList<>();
        for (org.bukkit.entity.Entity e : chunk.getEntities())
            entitySlices[MathHelper.clamp(MathHelper.floor(e.getLocation().getY() / 16), 0, 15)].add((Entity) ((standin.HostEntity) e).handle);
    }
}
