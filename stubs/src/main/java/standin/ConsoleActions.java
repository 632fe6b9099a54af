// The stand-in server's console actions: each makes the input a real server would get from its
// players and worlds. A line that is no action goes to the command dispatcher.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerRiptideEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

final class ConsoleActions {
    private ConsoleActions() {
    }

    static boolean run(StandInServer s, String[] a) {
        switch (a[0]) {
            case "tick":
                s.tick(Integer.parseInt(a[1]));
                return true;
            case "tps":
                s.setTps(a[1].equals("measure") ? null : Double.valueOf(a[1]));
                return true;
            case "spawn": { // spawn <type> <n> <x> <y> <z> [world]
                HostWorld w = world(s, a, 6);
                for (int i = 0; i < Integer.parseInt(a[2]); i++)
                    s.spawn(w, EntityType.valueOf(a[1].toUpperCase()), d(a[3]), d(a[4]), d(a[5]));
                return true;
            }
            case "set": { // set <id> name <text> | invulnerable | leashed | tamed | noai
                HostEntity e = entity(s, Integer.parseInt(a[1]));
                if (a[2].equals("name")) e.setCustomName(a[3]);
                else if (a[2].equals("invulnerable")) e.setInvulnerable(true);
                else if (a[2].equals("leashed")) e.leashed = true;
                else if (a[2].equals("tamed")) e.owner = java.util.UUID.randomUUID();
                else if (a[2].equals("noai")) e.setAI(false);
                else throw new IllegalArgumentException(a[2]);
                return true;
            }
            case "join": // join <name> [x y z [world]]
                s.join(a[1], world(s, a, 5), a.length > 2 ? d(a[2]) : 0, a.length > 3 ? d(a[3]) : 64, a.length > 4 ? d(a[4]) : 0);
                return true;
            case "move": { // move <name> <x> <y> <z>
                HostEntity p = player(s, a[1]);
                // No PlayerMoveEvent is called here, unlike a real server's move.
                p.x = d(a[2]);
                p.y = d(a[3]);
                p.z = d(a[4]);
                s.sendChunks(p);
                return true;
            }
            case "teleport": // teleport <name> <world> <x> <y> <z>
                teleport(s, player(s, a[1]), new Location(s.getWorld(a[2]), d(a[3]), d(a[4]), d(a[5])));
                return true;
            case "respawn": {
                HostEntity p = player(s, a[1]);
                Location to = new Location(s.getWorlds().get(0), 0, 64, 0);
                s.callEvent(new PlayerRespawnEvent((Player) p, to));
                // A respawn location changed by a listener is ignored here; a real server uses the
                // event's location.
                p.teleport(to);
                s.sendChunks(p);
                return true;
            }
            case "kill": { // kill <name>: the player dies; after the event its inventory drops where it stood
                HostEntity p = player(s, a[1]);
                s.callEvent(new PlayerDeathEvent((Player) p));
                // Drops and kept inventory set on the event are ignored here; a real server drops
                // the event's list.
                for (int slot = 0; slot < p.getInventory().getSize(); slot++) {
                    ItemStack stack = p.getInventory().getItem(slot);
                    p.getInventory().setItem(slot, null);
                    if (stack != null) s.spawnItem(p.getHostWorld(), stack, p.x, p.y, p.z);
                }
                return true;
            }
            case "quit": {
                HostEntity p = player(s, a[1]);
                s.callEvent(new PlayerQuitEvent((Player) p));
                p.online = false;
                p.getHostWorld().removeEntity(p);
                return true;
            }
            case "item": { // item <material> <amount> <x> <y> <z> [world]: an item spawns (e.g. from a block)
                s.spawnItem(world(s, a, 6), new ItemStack(Material.valueOf(a[1].toUpperCase()), Integer.parseInt(a[2])), d(a[3]), d(a[4]), d(a[5]));
                return true;
            }
            case "drop": { // drop <name> <material> <amount>: the player drops a stack
                HostEntity p = player(s, a[1]);
                HostEntity item = s.spawn(p.getHostWorld(), EntityType.DROPPED_ITEM, p.x, p.y, p.z + 1, new ItemStack(Material.valueOf(a[2].toUpperCase()), Integer.parseInt(a[3])), null);
                item.setPickupDelay(40);
                org.bukkit.event.player.PlayerDropItemEvent event = new org.bukkit.event.player.PlayerDropItemEvent((Player) p, (Item) item);
                s.callEvent(event);
                if (event.isCancelled()) item.remove();
                else s.vanillaMerge(item);
                return true;
            }
            case "pickup": { // pickup <name> <id>: the player walks over a dropped item
                HostEntity p = player(s, a[1]), item = entity(s, Integer.parseInt(a[2]));
                if (item.getPickupDelay() > 0) {
                    s.getConsoleSender().sendMessage("#" + item.getEntityId() + " can be picked up in " + item.getPickupDelay() + " ticks");
                    return true;
                }
                org.bukkit.event.player.PlayerPickupItemEvent event = new org.bukkit.event.player.PlayerPickupItemEvent((Player) p, (Item) item);
                s.callEvent(event);
                if (!event.isCancelled()) {
                    // What does not fit is lost here; a real server leaves the rest on the ground.
                    p.getInventory().addItem(item.getItemStack());
                    item.remove();
                }
                return true;
            }
            case "hopper": { // hopper <id>: a hopper under a dropped item takes it
                HostEntity item = entity(s, Integer.parseInt(a[1]));
                org.bukkit.inventory.PlayerInventory hopper = new org.bukkit.inventory.PlayerInventory(5);
                org.bukkit.event.inventory.InventoryPickupItemEvent event = new org.bukkit.event.inventory.InventoryPickupItemEvent(hopper, (Item) item);
                s.callEvent(event);
                if (!event.isCancelled()) {
                    // What does not fit is lost here; a real hopper leaves the rest on the ground.
                    hopper.addItem(item.getItemStack());
                    item.remove();
                }
                s.getConsoleSender().sendMessage("hopper took " + hopper.summary());
                return true;
            }
            case "use": { // use <name> <material>: uses the item, held in the main hand
                HostEntity p = player(s, a[1]);
                ItemStack item = new ItemStack(Material.valueOf(a[2].toUpperCase()));
                p.getInventory().setItemInMainHand(item);
                PlayerInteractEvent event = new PlayerInteractEvent((Player) p, item);
                s.callEvent(event);
                s.getConsoleSender().sendMessage(p.getName() + (event.useItemInHand() == Event.Result.DENY ? " was denied the use of " : " used ") + item.getType());
                return true;
            }
            case "glide": { // glide <name> on|off: gliding, with an elytra on
                HostEntity p = player(s, a[1]);
                // No EntityToggleGlideEvent is called here, unlike a real server.
                p.gliding = a[2].equals("on");
                if (p.gliding) p.getInventory().setChestplate(new ItemStack(Material.ELYTRA));
                return true;
            }
            case "riptide": { // riptide <name>: a riptide launch with the trident held
                HostEntity p = player(s, a[1]);
                ItemStack trident = new ItemStack(Material.TRIDENT);
                trident.addUnsafeEnchantment(Enchantment.RIPTIDE, 1);
                p.getInventory().setItemInMainHand(trident);
                s.callEvent(new PlayerRiptideEvent((Player) p, trident));
                return true;
            }
            case "storm": // storm <world> on|off
                s.getWorld(a[1]).storm = a[2].equals("on");
                return true;
            case "player": { // player <name>: place, ping, op, gliding, cooldowns, inventory, messages received
                HostEntity p = player(s, a[1]);
                Location l = p.getLocation();
                s.getConsoleSender().sendMessage(p.getName() + " " + p.getWorld().getName() + " " + l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ()
                        + " ping=" + p.ping + " op=" + p.op + " gliding=" + p.gliding + " cooldowns=" + p.cooldowns() + " inventory=" + p.getInventory().summary());
                for (String message : p.messages) s.getConsoleSender().sendMessage("  message: " + message);
                return true;
            }
            case "op":
                player(s, a[1]).op = true;
                return true;
            case "ping":
                setPing(player(s, a[1]), Integer.parseInt(a[2]));
                return true;
            case "chunk": { // chunk load|unload <world> <cx> <cz>
                HostWorld w = s.getWorld(a[2]);
                if (a[1].equals("load")) w.getChunkAt(Integer.parseInt(a[3]), Integer.parseInt(a[4]));
                else w.unloadChunk(Integer.parseInt(a[3]), Integer.parseInt(a[4]));
                return true;
            }
            case "physics": { // physics <world> <cx> <cz> <count>
                HostWorld w = s.getWorld(a[1]);
                int cancelled = 0;
                for (int i = 0; i < Integer.parseInt(a[4]); i++) {
                    org.bukkit.event.block.BlockPhysicsEvent e = new org.bukkit.event.block.BlockPhysicsEvent(
                            w.getChunkAt(Integer.parseInt(a[2]), Integer.parseInt(a[3])).getBlock(8, 64, 8));
                    s.callEvent(e);
                    if (e.isCancelled()) cancelled++;
                }
                s.getConsoleSender().sendMessage(a[4] + " physics updates, " + cancelled + " cancelled");
                return true;
            }
            case "world": // world load|unload <name>
                if (a[1].equals("load")) s.createWorld(a[2]);
                else s.unloadWorld(a[2]);
                return true;
            case "entities": // entities [world]
                for (World w : s.getWorlds())
                    if (a.length < 2 || w.getName().equals(a[1])) for (Entity e : w.getEntities()) s.getConsoleSender().sendMessage(describe((HostEntity) e));
                return true;
            case "packets": { // packets <name>
                HostEntity p = player(s, a[1]);
                synchronized (p.packets) {
                    for (String line : p.packets) s.getConsoleSender().sendMessage(line);
                    s.getConsoleSender().sendMessage(p.packets.size() + " packets");
                }
                return true;
            }
            default:
                return false;
        }
    }

    /** One line per entity: id, type, place, tracked, ticking, AI, glowing (the colour of its team), custom name, item amount. */
    static String describe(HostEntity e) {
        NmsEntity h = (NmsEntity) e.handle;
        Location l = e.getLocation();
        String glow = "";
        if (e.isGlowing()) {
            glow = " glowing";
            for (org.bukkit.scoreboard.Team t : org.bukkit.Bukkit.getScoreboardManager().getMainScoreboard().getTeams())
                if (t.getEntries().contains(e.getUniqueId().toString())) glow += "=" + t.getColor().name();
        }
        return "#" + e.getEntityId() + " " + e.getType() + " " + e.getWorld().getName() + " " + l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ()
                + " tracked=" + e.getHostWorld().tracker.containsKey(e.getEntityId()) + " ticking=" + h.isTicking()
                + (e instanceof LivingEntity ? " ai=" + (e.hasAI() && h.aware) : "") + glow
                + (e.getCustomName() != null ? " name='" + e.getCustomName() + "'" + (e.isCustomNameVisible() ? "" : "(hidden)") : "")
                + (e instanceof Item ? " amount=" + e.getItemStack().getAmount() + " " + e.getItemStack().getType() : "");
    }

    static void teleport(StandInServer s, HostEntity p, Location to) {
        PlayerTeleportEvent event = new PlayerTeleportEvent((Player) p, p.getLocation(), to, PlayerTeleportEvent.TeleportCause.COMMAND);
        s.callEvent(event);
        if (!event.isCancelled()) {
            // A destination changed with setTo is ignored here; a real server goes to the event's
            // destination.
            p.teleport(to);
            s.sendChunks(p);
        }
    }

    static void setPing(HostEntity p, int ping) {
        p.ping = ping;
        try {
            p.handle.getClass().getField("ping").setInt(p.handle, ping);
        } catch (ReflectiveOperationException ignored) {
            // from 1.17 the ping is read through the Bukkit player
        }
    }

    private static double d(String v) {
        return Double.parseDouble(v);
    }

    private static HostWorld world(StandInServer s, String[] a, int index) {
        HostWorld w = a.length > index ? s.getWorld(a[index]) : (HostWorld) s.getWorlds().get(0);
        if (w == null) throw new IllegalArgumentException("no world " + a[index]);
        return w;
    }

    static HostEntity player(StandInServer s, String name) {
        Player p = s.getPlayer(name);
        if (p == null) throw new IllegalArgumentException("no player " + name);
        return (HostEntity) p;
    }

    static HostEntity entity(StandInServer s, int id) {
        for (World w : s.getWorlds()) {
            HostEntity e = ((HostWorld) w).getEntity(id);
            if (e != null) return e;
        }
        throw new IllegalArgumentException("no entity #" + id);
    }
}
