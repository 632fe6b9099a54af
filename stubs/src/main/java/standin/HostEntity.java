// The stand-in server's entity: the state a real server keeps for an entity, a dropped item or a
// player. Each emulated version's Craft* classes extend it and add the Bukkit interfaces and getHandle().
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;

public abstract class HostEntity implements Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private final int id = NEXT_ID.getAndIncrement();
    private final UUID uuid = UUID.randomUUID();
    private final Map<String, List<MetadataValue>> metadata = new HashMap<>();
    private final PersistentDataContainer data = new PersistentDataContainer();
    EntityType type;
    HostWorld world;
    double x, y, z;
    private String customName;
    private boolean customNameVisible, glowing, invulnerable, dead, ai = true;
    public boolean leashed;
    public UUID owner;
    private int ticksLived;
    /** The version's server-side (NMS) entity. */
    public Object handle;
    // dropped item
    private ItemStack itemStack;
    private int pickupDelay;
    // player
    public String name;
    public int ping;
    public boolean op, gliding, online;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<Material, Integer> cooldowns = new HashMap<>();
    public final List<String> messages = new ArrayList<>();
    public final List<String> packets = new ArrayList<>();
    /** The chunks the server sent this player (world and coordinates). */
    final java.util.Set<String> chunksSent = new java.util.HashSet<>();

    @Override
    public int getEntityId() {
        return id;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public World getWorld() {
        return world;
    }

    public HostWorld getHostWorld() {
        return world;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    /**
     * This stub always puts the eyes 1.62 blocks above the feet, unlike Bukkit, where eye height
     * depends on the entity type and on pose such as sneaking.
     */
    public Location getEyeLocation() {
        return new Location(world, x, y + 1.62, z);
    }

    @Override
    public Chunk getChunk() {
        return world.getChunkAt((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
    }

    /**
     * This stub fires no event and always returns true. In Bukkit, teleporting a player fires a
     * PlayerTeleportEvent, and the call returns false if the event is cancelled.
     */
    @Override
    public boolean teleport(Location location) {
        HostWorld to = (HostWorld) location.getWorld();
        if (to != world) {
            world.removeEntity(this);
            world = to;
            to.addEntity(this);
        }
        x = location.getX();
        y = location.getY();
        z = location.getZ();
        return true;
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    /**
     * This stub's result depends only on remove() having been called. Bukkit also gives false for
     * an entity not yet added to a world or otherwise despawned.
     */
    @Override
    public boolean isValid() {
        return !dead;
    }

    @Override
    public void remove() {
        if (dead) return;
        dead = true;
        world.removeEntity(this);
    }

    @Override
    public String getCustomName() {
        return customName;
    }

    @Override
    public void setCustomName(String name) {
        customName = name;
    }

    @Override
    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    @Override
    public void setCustomNameVisible(boolean flag) {
        customNameVisible = flag;
    }

    @Override
    public boolean isGlowing() {
        return glowing;
    }

    @Override
    public void setGlowing(boolean flag) {
        glowing = flag;
    }

    @Override
    public boolean isInvulnerable() {
        return invulnerable;
    }

    @Override
    public void setInvulnerable(boolean flag) {
        invulnerable = flag;
    }

    @Override
    public int getTicksLived() {
        return ticksLived;
    }

    @Override
    public void setTicksLived(int value) {
        ticksLived = value;
    }

    @Override
    public List<Entity> getNearbyEntities(double dx, double dy, double dz) {
        List<Entity> out = new ArrayList<>(world.getNearbyEntities(getLocation(), dx, dy, dz));
        out.remove(this);
        return out;
    }

    @Override
    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> list = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        list.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        list.add(value);
    }

    @Override
    public List<MetadataValue> getMetadata(String key) {
        return new ArrayList<>(metadata.getOrDefault(key, new ArrayList<>()));
    }

    @Override
    public boolean hasMetadata(String key) {
        return !metadata.getOrDefault(key, new ArrayList<>()).isEmpty();
    }

    @Override
    public void removeMetadata(String key, Plugin plugin) {
        List<MetadataValue> list = metadata.get(key);
        if (list != null) list.removeIf(v -> v.getOwningPlugin() == plugin);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public String getName() {
        return name != null ? name : type.name();
    }

    @Override
    public void sendMessage(String message) {
        if (type == EntityType.PLAYER) messages.add(message);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    /**
     * This stub grants every permission to ops and none to anyone else. In Bukkit, permission
     * defaults can give a permission to non-ops or withhold it from ops.
     */
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    // LivingEntity
    public void setAI(boolean ai) {
        this.ai = ai;
    }

    public boolean hasAI() {
        return ai;
    }

    public boolean isLeashed() {
        return leashed;
    }

    public boolean isTamed() {
        return owner != null;
    }

    // Item
    public ItemStack getItemStack() {
        return itemStack;
    }

    public void setItemStack(ItemStack stack) {
        itemStack = stack;
    }

    public int getPickupDelay() {
        return pickupDelay;
    }

    public void setPickupDelay(int delay) {
        pickupDelay = delay;
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
    }

    // Player
    public PlayerInventory getInventory() {
        return inventory;
    }

    public int getPing() {
        return ping;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isGliding() {
        return gliding;
    }

    public void setCooldown(Material material, int ticks) {
        cooldowns.put(material, ticks);
    }

    /** The running cooldowns, for the console. */
    Map<Material, Integer> cooldowns() {
        Map<Material, Integer> out = new java.util.TreeMap<>(cooldowns);
        out.values().removeIf(t -> t == 0);
        return out;
    }

    /** A sound played to this player is something it receives, listed with its packets. */
    public void playSound(Location location, org.bukkit.Sound sound, float volume, float pitch) {
        synchronized (packets) {
            packets.add("SOUND " + sound);
        }
    }

    public int getCooldown(Material material) {
        return cooldowns.getOrDefault(material, 0);
    }

    /** The item stack last sent to players as entity data. */
    String sentStack;

    /** One tick of the host: cooldowns and pick-up delays run down. */
    void tick() {
        ticksLived++;
        if (pickupDelay > 0 && pickupDelay < 32767) pickupDelay--;
        cooldowns.replaceAll((m, t) -> Math.max(0, t - 1));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", type=" + type + "}";
    }
}
