// Stand-in for the Minecraft server's LevelEntityGetter: a world's entities by id.
package net.minecraft.world.level.entity;

public class LevelEntityGetter {
    private final standin.HostWorld world;

    public LevelEntityGetter(standin.HostWorld world) {
        this.world = world;
    }

    /** The server-side entity of that id, or null. */
    @SuppressWarnings("unchecked")
    public <T> T a(int id) {
        standin.HostEntity e = world.getEntity(id);
        return e == null ? null : (T) e.handle;
    }
}
