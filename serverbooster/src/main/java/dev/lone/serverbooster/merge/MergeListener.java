/*
 * Combines nearby similar dropped items into one entity whose amount may go past the vanilla stack
 * size, shows that amount as the item's custom name, and adds glow where enabled. Spawn and
 * player-drop handlers choose from config which drops they handle, then call forceMerge.
 * forceMerge finds a nearby similar item and folds the new entity into it through mergeInto.
 * Pickup handlers cancel the vanilla pickup of an overstacked entity and hand it out a part at a
 * time. The hologram text is rebuilt after each change to the amount. Config values are read again
 * from Main.holoConfig on every event.
 */
package dev.lone.serverbooster.merge;

import dev.lone.serverbooster.Main;
import dev.lone.serverbooster.Utils.GeneralUtils;
import dev.lone.serverbooster.Utils.ItemNameUtils;
import dev.lone.serverbooster.Utils.ListenerRegistry;
import dev.lone.LoneLibs.Mat;
import dev.lone.serverbooster.main.Sounds;
import dev.lone.serverbooster.strings.BoosterListener;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ItemMergeEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.util.Vector;
import org.inventivetalent.glow.GlowAPI;

public class MergeListener implements Listener {

    /**
     * These defaults are replaced by config values in the constructor.
     */
    int legitPickupDelay = 2;
    int unstackablePickupDelay = 10;
    int mergeRadius = 5;
    public final int maxPickupDelay = 32767;

    public MergeListener() {
        legitPickupDelay = Main.holoConfig.getInt("pickup_delay.legit_stacks");
        unstackablePickupDelay = Main.holoConfig.getInt("pickup_delay.unstackable_items_stacks");
        mergeRadius = Main.holoConfig.getInt("merge.force_merge.radius");

        ListenerRegistry.registerListenerOnce(new BoosterListener(Main.plugin), Main.plugin);
    }

    @EventHandler
    void onItemSpawn(ItemSpawnEvent event) {
        if(event.isCancelled()) return;
        // When only player drops are merged, spawned items are left alone here and
        // onPlayerDropItem handles merging instead.
        if (Main.holoConfig.getBoolean("merge.merge_only_player_drops")) return;

        if (Main.holoConfig.getConfig().getStringList("merge.blacklist").contains(event.getEntity().getItemStack().getType().toString())) return;

        Item entity = event.getEntity();

        // Without the player-only glow setting, every spawned item that is not blacklisted glows
        // for all online players, since no player is passed.
        if (!Main.holoConfig.getBoolean("merge.hologram.glow.only_player_dropped_items"))
            applyGlow(entity, null);
        //Force merge
        if (Main.holoConfig.getBoolean("merge.merge_only_player_drops") && entity.hasMetadata("ByPlayer"))
            return;

        // The hologram is drawn first. If forceMerge then absorbs this entity, the target's
        // hologram is redrawn and this entity is removed.
        refreshHologram(entity);
        forceMerge(entity);
    }

    // set metadata (to detect mobs items drops)
    @EventHandler
    void onPlayerDropItem(PlayerDropItemEvent event) {
        if(event.isCancelled()) return;

        if (Main.holoConfig.getConfig().getStringList("merge.blacklist").contains(event.getItemDrop().getItemStack().getType().toString())) return;

        Item itemDrop = event.getItemDrop();
        // This marker lets later code tell a player drop apart from other spawned items.
        itemDrop.setMetadata("ByPlayer", new FixedMetadataValue(Main.plugin, true));

        if (Main.holoConfig.getBoolean("merge.hologram.glow.only_player_dropped_items"))
            applyGlow(itemDrop, event.getPlayer());

        // Force merging from a drop happens only in player-drops-only mode. Otherwise merging runs
        // through onItemSpawn.
        if (!Main.holoConfig.getBoolean("merge.merge_only_player_drops"))
            return;

        forceMerge(itemDrop);
        refreshHologram(itemDrop);
    }

    /**
     * <b>EventHandler:</b><br>
     * Called on merge: the older item absorbs the newer one, otherwise the target's hologram is updated<br>
     */
    @EventHandler
    void onItemMerge(ItemMergeEvent event) {
        if(event.isCancelled()) return;

        // With forced merging on, the entity that has lived longer absorbs the other through
        // mergeInto, which skips the vanilla stack-size cap. Cancelling first stops vanilla from
        // merging as well.
        if (Main.holoConfig.getBoolean("merge.force_merge.enabled") && event.getEntity().getTicksLived() > event.getTarget().getTicksLived()) {
            event.setCancelled(true);
            // Arguments are swapped on purpose: the younger target is the item folded into the
            // older entity. If mergeInto stops early, for example at the custom cap, the event
            // stays cancelled and the two entities stay apart.
            mergeInto(event.getTarget(), event.getEntity());
        } else {
            // Vanilla adds the amounts after this event, so the hologram is redrawn a tick later.
            Bukkit.getServer().getScheduler().runTask(Main.plugin, () -> refreshHologram(event.getTarget()));
        }
    }

    // Apply glow to the items dropped around the dead player
    @EventHandler
    void onPlayerDeath(PlayerDeathEvent event) {
        if (!Main.holoConfig.getBoolean("merge.hologram.glow.only_player_dropped_items")) return;

        // The death place is kept now; the items around it are looked up 20 ticks (one second)
        // later, once the death drops have spawned.
        Location deathLocation = event.getEntity().getLocation();

        Bukkit.getServer().getScheduler().runTaskLater(Main.plugin, () ->{
            // The box reaches 5 blocks in each direction on every axis around the death spot.
            for (Entity entity : deathLocation.getWorld().getNearbyEntities(deathLocation, 5.0, 5.0, 5.0)) {
                if (entity.getType() != EntityType.DROPPED_ITEM) continue;

                final Item item = (Item) entity;
                // A pickup delay this high marks an item held unpickable, such as one hidden for a
                // tick at the 32767 maximum, so it gets no glow.
                if (item.getPickupDelay() > 1000) continue;
                if (Main.holoConfig.getConfig().getStringList("merge.blacklist").contains(item.getItemStack().getType().toString())) continue;

                applyGlow(item, event.getEntity());
            }
        }, 20L);
    }

    // Overstacked items are picked up a part at a time
    @EventHandler
    void onPlayerPickupItem(PlayerPickupItemEvent event) {
        if (event.isCancelled()) return;
        Item item = event.getItem();
        // Only entities holding more than their material's stack size are handled here. Normal
        // stacks keep the vanilla pickup.
        if (item.getItemStack().getAmount() <= item.getItemStack().getType().getMaxStackSize()) return;

        event.setCancelled(true);

        // Nothing to do if the inventory is full
        if (event.getPlayer().getInventory().firstEmpty() == -1) return;

        // With an unstackable item such as a sword, a pickup of an entity holding 5 leaves 4 on
        // the ground and gives the player 1.
        if (item.getItemStack().getMaxStackSize() == 1) {
            item.getItemStack().setAmount(item.getItemStack().getAmount() - 1);
            // Setting the stack again pushes the changed amount back to the entity.
            item.setItemStack(item.getItemStack());
            item.setPickupDelay(item.getPickupDelay() + unstackablePickupDelay);
            // Resetting the age makes this entity the younger one in onItemMerge, so an older
            // similar item absorbs it.
            item.setTicksLived(1);

            ItemStack clone = item.getItemStack().clone();
            clone.setAmount(1);

            event.getPlayer().getInventory().addItem(clone);
            Sounds.ITEM_PICKUP.play(event.getPlayer(), 0.2F, GeneralUtils.randomFloatInRange(0.7F, 1F) * 2.0F);
            refreshHologram(item);

        } else {
            // For a material that stacks to 64, 100 items drop to 68 and the player gets 32, half
            // a stack, per pickup.
            item.getItemStack().setAmount(item.getItemStack().getAmount() - item.getItemStack().getMaxStackSize() / 2);
            item.setItemStack(item.getItemStack());
            item.setPickupDelay(item.getPickupDelay() + legitPickupDelay);
            item.setTicksLived(1);

            ItemStack clone = item.getItemStack().clone();
            clone.setAmount(clone.getMaxStackSize() / 2);

            event.getPlayer().getInventory().addItem(clone);
            Sounds.ITEM_PICKUP.play(event.getPlayer(), 0.2F, GeneralUtils.randomFloatInRange(0.7F, 1F) * 2.0F);
            refreshHologram(item);
        }
    }

    // Inventories take overstacked items a part at a time, what does not fit is dropped again
    @EventHandler
    void onInventoryPickupItem(InventoryPickupItemEvent event) {
        if(event.isCancelled()) return;

        Item item = event.getItem();
        ItemStack stack = event.getItem().getItemStack();

        // Add 1 item only
        if (stack.getType().getMaxStackSize() == 1 && stack.getAmount() > stack.getType().getMaxStackSize()) {
            event.setCancelled(true);

            ItemStack clone = stack.clone();
            clone.setAmount(1);
            stack.setAmount(stack.getAmount() - 1);
            refreshHologram(item);

            // Whatever the inventory cannot take comes back from addItem and is dropped at the
            // item's location as a new entity.
            event.getInventory().addItem(clone).forEach((integer, item1) -> event.getItem().getWorld().dropItem(event.getItem().getLocation(), item1));

        } else if (stack.getAmount() > stack.getType().getMaxStackSize()) {
            event.setCancelled(true);

            // Half the material's stack size moves per event, for example 32 for a stack size of
            // 64.
            int half = item.getItemStack().getMaxStackSize() / 2;
            ItemStack clone = stack.clone();
            clone.setAmount(half);
            stack.setAmount(stack.getAmount() - half);
            refreshHologram(item);

            event.getInventory().addItem(clone).forEach((integer, item1) -> event.getItem().getWorld().dropItem(event.getItem().getLocation(), item1));
        }


    }

    /**
     * Looks for a nearby similar item and merges the given item into it.
     */
    void forceMerge(Item item) {
        mergeInto(item, null);
    }

    /**
     * Adds item's amount to target and removes item. With a null target, one is searched within
     * mergeRadius. Any early return leaves both entities unchanged.
     */
    void mergeInto(Item item, Item target) {
        if (!Main.holoConfig.getBoolean("merge.force_merge.enabled")) return;

        if (target == null)
            target = findSimilarItem(item);

        if (target == null) return;

        // If the custom cap equals the material's stack size, no forced merge happens, whether or
        // not the custom cap is switched on.
        if (Main.holoConfig.getInt("merge.force_merge.max_stack.custom_amount") == target.getItemStack().getType().getMaxStackSize())
            return;

        int newAmount = item.getItemStack().getAmount() + target.getItemStack().getAmount();

        // With a custom cap of 256, merging 200 and 100 gives 300, which is over the cap, so
        // nothing merges. A cap of zero or less means no limit.
        if (Main.holoConfig.getBoolean("merge.force_merge.max_stack.custom") &&
                Main.holoConfig.getInt("merge.force_merge.max_stack.custom_amount") > 0 &&
                newAmount > Main.holoConfig.getInt("merge.force_merge.max_stack.custom_amount")) return;

        target.getItemStack().setAmount(newAmount);
        // The target's age and pickup delay are set to fixed small values after each merge.
        target.setTicksLived(10);
        target.setPickupDelay(15);
        updateHologram(target, newAmount);
        // The absorbed entity is removed only after the target holds the summed amount.
        item.remove();
    }

    /**
     * Returns the eye position for players and the base location for any other entity.
     */
    private Vector getEyeVector(Entity entity) {
        if (entity instanceof Player) return ((Player) entity).getEyeLocation().toVector();
        else return entity.getLocation().toVector();
    }

    /**
     * Returns the first dropped item in the box that is similar to this one (isSimilar ignores
     * amount) and not held unpickable, or null. The order follows getNearbyEntities, so the
     * closest item is not chosen on purpose.
     */
    Item findSimilarItem(Item item) {
        for (Entity near : item.getNearbyEntities(mergeRadius, mergeRadius, mergeRadius)) {
            if (near.getType() != EntityType.DROPPED_ITEM) continue;

            Item nearItem = (Item) near;
            if (nearItem.getUniqueId() == item.getUniqueId()) continue;
            // Items held unpickable are not merge targets.
            if (nearItem.getPickupDelay() > 1000) continue;

            if (!nearItem.getItemStack().isSimilar(item.getItemStack())) continue;

            return nearItem;
        }
        return null;
    }

    /**
     * The amount is passed in because mergeInto draws the hologram with the new sum.
     * refreshHologram reads the amount from the stack instead.
     */
    void updateHologram(Item entity, int amount) {
        if (!Main.holoConfig.getBoolean("merge.hologram.enabled")) {
            // With holograms disabled, the name is hidden rather than updated.
            entity.setCustomNameVisible(false);
            return;
        }

        ItemStack stack = entity.getItemStack();

        entity.setCustomName(buildHologramText(stack, amount));
        entity.setCustomNameVisible(true);

    }

    void refreshHologram(Item entity) {
        updateHologram(entity, entity.getItemStack().getAmount());
    }

    /**
     * Does nothing if glow is unsupported or disabled. Without GlowAPI, vanilla glowing is used
     * and every player sees it. With GlowAPI, the configured colour is shown only to the given
     * player when only_current_player is set and a player was passed, and otherwise to all players
     * online at the time of the call.
     */
    void applyGlow(Item item, Player by) {
        if(!Main.glowSupported) return;
        if (!Main.holoConfig.getBoolean("merge.hologram.glow.enabled"))
            return;
        if (!Main.glowApiPresent) {
            item.setGlowing(true);
            return;
        }
        if (Main.holoConfig.getBoolean("merge.hologram.glow.only_current_player")) {
            if(by != null)
                GlowAPI.setGlowing(item, GlowAPI.Color.valueOf(Main.holoConfig.getString("merge.hologram.glow.color")), by);
            else
                GlowAPI.setGlowing(item, GlowAPI.Color.valueOf(Main.holoConfig.getString("merge.hologram.glow.color")), Bukkit.getOnlinePlayers());
        } else
            GlowAPI.setGlowing(item, GlowAPI.Color.valueOf(Main.holoConfig.getString("merge.hologram.glow.color")), Bukkit.getOnlinePlayers());
    }

    /**
     * A custom display name is shown in grey. Otherwise the language config is looked up under a
     * block key, then an item key, built from the lower-cased Mat name. The item's own coloured
     * name is used if no Mat is found or neither key exists.
     */
    public static String buildHologramText(ItemStack stack, int amount) {
        String name = "";
        if (stack.hasItemMeta() && stack.getItemMeta().hasDisplayName())
            name = ChatColor.GRAY + stack.getItemMeta().getDisplayName();
        else if (Mat.isNewVersion()) {
            Mat mat = Mat.fromMaterial(stack.getType());
            if(mat != null) {
                name = Main.langConfig.getString("block-minecraft-" + mat.toString().toLowerCase());
                if (name == null)
                    name = Main.langConfig.getString("item-minecraft-" + mat.toString().toLowerCase());
            } else {
                name = ItemNameUtils.getColoredItemName(stack);
            }
        } else {
            // On older versions the material is resolved together with the durability, narrowed to
            // a byte data value.
            Mat mat = Mat.requestXMaterial(stack.getType().toString(), (byte) stack.getDurability());
            if(mat != null) {
                name = Main.langConfig.getString("block-minecraft-" + mat.toString().toLowerCase());
                if (name == null)
                    name = Main.langConfig.getString("item-minecraft-" + mat.toString().toLowerCase());
            } else {
                name = ItemNameUtils.getColoredItemName(stack);
            }
        }

        // Neither language key found: the item's own name.
        if (name == null)
            name = ItemNameUtils.getColoredItemName(stack);

        // Both placeholders are replaced in the configured format. For example, "{amount}x {name}"
        // with 300 becomes "300x " followed by the name.
        return Main.holoConfig.getMessage("merge.hologram.format")
                .replace("{name}", name)
                .replace("{amount}", amount + "");
    }
}
