/*
 * Merges nearby dropped item entities into one entity whose stack may go past the vanilla limit,
 * keeps a name-and-amount label on each such entity, can make drops glow, and hands oversized
 * stacks out in parts when a player or inventory picks them up. Settings are read once in the
 * constructor. worlds is static, is replaced on each construction and is also read by
 * HologramFixListener. Two id lists pass one-time marks between handlers: a player drop's mark
 * lets onItemSpawn skip that entity, and a split pickup's mark makes mergeWith skip one merge into
 * that entity.
 */
package dev.lone.serverbooster.main;

import dev.lone.EpicBackpacks.API.EpicBackpacks;
import dev.lone.LoneLibs.Mat;
import dev.lone.serverbooster.Main;
import dev.lone.serverbooster.entities_tracking.nms.Nms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import lonelibs.net.kyori.adventure.platform.bukkit.BukkitComponentSerializer;
import lonelibs.net.kyori.adventure.text.Component;
import lonelibs.net.kyori.adventure.text.TextReplacementConfig;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ItemMergeEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.Vector;

@SuppressWarnings("ALL")
public class ChunkViewChecker implements Listener
{
    /**
     * Precompiled matchers for the literal {name} and {amount} placeholders, used only on the
     * component path; hologramText uses plain String.replace instead.
     */
    private static final Pattern namePattern = Pattern.compile("\\{name\\}");
    private static final Pattern amountPattern = Pattern.compile("\\{amount\\}");
    private String hologramFormat;
    /**
     * These defaults are overwritten in the constructor; both delays are tick counts added to an
     * entity's pickup delay after part of it is handed out.
     */
    int legitStackDelay = 2;
    int unstackableStackDelay = 10;
    int mergeRadius = 5;
    boolean preciseSimilarityCheck;
    /**
     * Static, so the most recently built instance decides the enabled worlds for every reader.
     */
    public static LinkedList worlds;
    public final int maxPickupDelay = 32767;
    /**
     * Entity ids stored boxed; removals pass Integer.valueOf so that remove(Object) runs, not
     * remove(int index).
     */
    List playerDroppedItemIds = new ArrayList();
    List pickedUpItemIds = new ArrayList();
    /**
     * A value of 0 or less removes the cap in mergeWith; the default is 127.
     */
    int customMaxStack;
    /**
     * Keyed by Material, holding the parsed format with the item name already put in and {amount}
     * still unreplaced.
     */
    HashMap componentCache = new HashMap();

    public ChunkViewChecker()
    {
        legitStackDelay = Main.holoConfig.getInt("pickup_delay.legit_stacks");
        unstackableStackDelay = Main.holoConfig.getInt("pickup_delay.unstackable_items_stacks");
        mergeRadius = Main.holoConfig.getInt("merge.force_merge.radius");
        preciseSimilarityCheck = Main.holoConfig.getBooleanOrDefault("merge.force_merge.more_precise_item_similarity_check__ENABLE_ONLY_IF_ANY_DUPE_PROBLEM", false);
        hologramFormat = Main.holoConfig.getMessage("merge.hologram.format");
        worlds = new LinkedList(Main.holoConfig.getConfig().getStringList("worlds"));
        customMaxStack = Main.holoConfig.getIntOrDefault("merge.force_merge.max_stack.custom_amount", 127);
    }

    public void clearCache()
    {
        componentCache.clear();
    }

    /**
     * MONITOR runs after the other handlers, but cancellation is still checked so that cancelled
     * spawns are left alone.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    void onItemSpawn(ItemSpawnEvent e)
    {
        if(e.isCancelled())
            return;
        // With this option on, spawned items get no glow, label or merge here; only
        // onPlayerDropItem handles drops.
        if(Main.holoConfig.getBoolean("merge.merge_only_player_drops"))
            return;
        if(!worlds.contains(e.getEntity().getWorld().getName()))
            return;
        if(Main.holoConfig.getConfig().getStringList("merge.blacklist").contains(e.getEntity().getItemStack().getType().toString()))
            return;
        Item item = e.getEntity();
        // Glow is applied before the drop-mark check, so it also reaches player drops when glow is
        // not limited to them.
        if(!Main.holoConfig.getBoolean("merge.hologram.glow.only_player_dropped_items"))
            applyGlow(item, null);
        if(playerDroppedItemIds.remove(Integer.valueOf(item.getEntityId()))) //Already handled in onPlayerDropItem, and its mark is used up
            return;
        // The label is set first; tryMerge may then remove this entity into a nearby one.
        refreshHologram(item);
        tryMerge(item);
    }

    @EventHandler
    void onPlayerDropItem(PlayerDropItemEvent e)
    {
        if(e.isCancelled())
            return;
        if(!worlds.contains(e.getItemDrop().getWorld().getName()))
            return;
        if(Main.holoConfig.getConfig().getStringList("merge.blacklist").contains(e.getItemDrop().getItemStack().getType().toString()))
            return;
        Item item = e.getItemDrop();
        // The mark is used up by onItemSpawn or cleared on pickup.
        playerDroppedItemIds.add(item.getEntityId()); //Lets onItemSpawn skip items already handled here
        if(Main.holoConfig.getBoolean("merge.hologram.glow.only_player_dropped_items"))
            applyGlow(item, e.getPlayer());
        tryMerge(item);
        refreshHologram(item);
    }

    @EventHandler
    void onItemMerge(ItemMergeEvent e)
    {
        if(e.isCancelled())
            return;
        if(!worlds.contains(e.getEntity().getWorld().getName()))
            return;
        // With forced merging on, the entity that has lived longer is kept. Vanilla would fold it
        // into the target, so the event is cancelled and the target is folded into it instead.
        if(Main.holoConfig.getBoolean("merge.force_merge.enabled") && e.getEntity().getTicksLived() > e.getTarget().getTicksLived())
        {
            e.setCancelled(true);
            mergeWith(e.getTarget(), e.getEntity());
        }
        else
        {
            // Vanilla adds the amounts after this event, so the target's label is redrawn a tick later.
            Bukkit.getServer().getScheduler().runTask(Main.instance, () -> refreshHologram(e.getTarget()));
        }
    }

    @EventHandler
    void onPlayerDeath(final PlayerDeathEvent e) //player dropped items
    {
        if(!Main.holoConfig.getBoolean("merge.hologram.glow.only_player_dropped_items"))
            return;
        if(!worlds.contains(e.getEntity().getWorld().getName()))
            return;
        // Entities within 5 blocks on each axis of the death place are checked 20 ticks (one
        // second) later, once the death drops have spawned.
        Location deathLocation = e.getEntity().getLocation();
        // Waits 20 ticks (one second) so that the death drops exist before the area is scanned.
        Bukkit.getServer().getScheduler().runTaskLater(Main.instance, () -> {
            for(Entity entity : deathLocation.getWorld().getNearbyEntities(deathLocation, 5, 5, 5))
            {
                if(entity.getType() != EntityType.DROPPED_ITEM)
                    continue;
                Item item = (Item) entity;
                // Items locked with a very long pickup delay, such as the 32767 set by
                // HologramFixListener, are skipped.
                if(item.getPickupDelay() > 1000)//Not just a player drop
                    continue;
                if(Main.holoConfig.getConfig().getStringList("merge.blacklist").contains(item.getItemStack().getType().toString()))
                    continue;
                applyGlow(item, e.getEntity());
            }
        }, 20);
    }

    @EventHandler
    void onPlayerPickupItem(PlayerPickupItemEvent e)
    {
        if(e.isCancelled())
            return;
        if(!worlds.contains(e.getItem().getWorld().getName()))
            return;
        Item item = e.getItem();
        // Clears a drop mark that onItemSpawn never used.
        playerDroppedItemIds.remove(Integer.valueOf(item.getEntityId()));
        //Stacks bigger than the vanilla max are handed out in parts
        if(item.getItemStack().getAmount() > item.getItemStack().getType().getMaxStackSize())
        {
            // Marks the entity so that the next mergeWith into it is skipped once; the mark stays
            // even when the inventory is full below.
            pickedUpItemIds.add(item.getEntityId());
            e.setCancelled(true);
            // -1 means no empty slot; the event is already cancelled, so nothing is taken.
            if(e.getPlayer().getInventory().firstEmpty() == -1 /*No space*/)
                return;
            //Unstackable items are given one at a time
            if(item.getItemStack().getMaxStackSize() == 1)
            {
                //Remove 1 item from entity stack
                item.getItemStack().setAmount(item.getItemStack().getAmount() - 1);
                item.setItemStack(item.getItemStack()); //Update
                //If we don't modify the pickup delay the player will be able to pick up the item immediately after picking it up once, which is not good, we don't want all the items in the inventory
                item.setPickupDelay(item.getPickupDelay() + unstackableStackDelay);
                // Resetting the lived ticks makes this entity the younger one in onItemMerge
                // comparisons.
                item.setTicksLived(1);
                ItemStack i = item.getItemStack().clone();
                i.setAmount(1);
                // Without EpicBackpacks, or when no backpack takes the item, it goes into the inventory.
                if(!Main.epicBackpacksPresent || !EpicBackpacks.autoPickupToAnyBackpack(e.getPlayer(), i))
                    e.getPlayer().getInventory().addItem(i);
                Sounds.ITEM_PICKUP.play(e.getPlayer(), 0.2f, Colorizer.randomFloat(.7f, 1f) * 2F);
                refreshHologram(item);
                return;
            }
            // Hands out half a vanilla stack. Example with 100 stone (max 64): the entity keeps
            // 100 - 32 = 68 and the player gets 32.
            item.setPickupDelay(item.getPickupDelay() + legitStackDelay);
            item.setTicksLived(1);
            item.getItemStack().setAmount(item.getItemStack().getAmount() - item.getItemStack().getMaxStackSize() / 2);
            item.setItemStack(item.getItemStack());
            ItemStack i = item.getItemStack().clone();
            i.setAmount(i.getMaxStackSize() / 2);
            if(!Main.epicBackpacksPresent || !EpicBackpacks.autoPickupToAnyBackpack(e.getPlayer(), i))
                e.getPlayer().getInventory().addItem(i);
            Sounds.ITEM_PICKUP.play(e.getPlayer(), 0.2f, Colorizer.randomFloat(.7f, 1f) * 2F);
            refreshHologram(item);
        }
    }

    @EventHandler
    void onInventoryPickupItem(InventoryPickupItemEvent e)
    {
        if(e.isCancelled())
            return;
        if(!worlds.contains(e.getItem().getWorld().getName()))
            return;
        Item item = e.getItem();
        ItemStack entityStack = e.getItem().getItemStack();
        // For unstackables only one item moves to the container (a hopper, for example), and
        // addItem's leftovers are dropped back at the entity.
        if(entityStack.getType().getMaxStackSize() == 1 && entityStack.getAmount() > entityStack.getType().getMaxStackSize())//For items like weapons and armor
        {
            e.setCancelled(true);
            ItemStack i = entityStack.clone();
            i.setAmount(1);
            entityStack.setAmount(entityStack.getAmount() - 1);
            refreshHologram(item);
            e.getInventory().addItem(i).forEach((slot, is) ->
                    e.getItem().getWorld().dropItem(e.getItem().getLocation(), is));
            return;
        }
        // Stacks within the vanilla max take the normal pickup path.
        if(entityStack.getAmount() <= entityStack.getType().getMaxStackSize())
            return;
        e.setCancelled(true);
        // Half a vanilla stack moves. Example with 100 stone: 32 go into the inventory and 68 stay
        // on the entity.
        int amount = item.getItemStack().getMaxStackSize() / 2;
        ItemStack i = entityStack.clone();
        i.setAmount(amount);
        entityStack.setAmount(entityStack.getAmount() - amount);
        refreshHologram(item);
        e.getInventory().addItem(i).forEach((slot, itemStack) ->
                e.getItem().getWorld().dropItem(e.getItem().getLocation(), itemStack));
    }

    public static boolean hasOtherPlayers(Chunk chunk)
    {
        return hasOtherPlayers(chunk, (Player) null);
    }

    /**
     * Returns true if any player other than notThisOne stands in the chunk; a null argument counts
     * every player.
     */
    public static boolean hasOtherPlayers(Chunk chunk, Player notThisOne)
    {
        for(Entity entity : chunk.getEntities())
            if(((notThisOne == null) || (notThisOne != entity)) && (entity.getType() == EntityType.PLAYER))
                return true;
        return false;
    }

    void tryMerge(Item item)
    {
        mergeWith(item, (Item) null);
    }

    /**
     * Folds item into target, finding a target when none is given. Nothing changes when forced
     * merging is off, no target is found, a cap is hit or the target carries a pickup mark.
     */
    void mergeWith(Item item, Item target)
    {
        if(!Main.holoConfig.getBoolean("merge.force_merge.enabled"))
            return;
        if(target == null)
            target = findMergeTarget(item);
        if(target == null)
            return;
        ItemStack targetStack = target.getItemStack();
        // When the custom cap equals the material's vanilla max (64 for stone, say), no forced
        // merge happens.
        if(customMaxStack == targetStack.getType().getMaxStackSize())
            return;
        int newAmount = item.getItemStack().getAmount() + targetStack.getAmount();
        // Example with the cap at 127: 100 + 30 = 130 exceeds it, so both entities stay separate.
        if(customMaxStack > 0 && newAmount > customMaxStack)
            return;
        // A target just split by a player pickup is skipped once and its mark is cleared.
        if(pickedUpItemIds.contains(target.getEntityId()))
        {
            pickedUpItemIds.remove(Integer.valueOf(target.getEntityId()));
            return;
        }
        // Adds the amount onto the target, treats the target as freshly spawned, sets its pickup
        // delay to 15 ticks and relabels it with the total. The source entity is removed last.
        targetStack.setAmount(newAmount);
        target.setTicksLived(1);
        target.setPickupDelay(15);
        updateHologram(target, newAmount);
        item.remove();
    }

    private Vector getEyeVector(Entity entity)
    {
        // Players are measured from eye height and other entities from their location.
        if(entity instanceof Player)
        {
            return ((Player) entity).getEyeLocation().toVector();
        }
        else
            return entity.getLocation().toVector();
    }

    Item findMergeTarget(Item item)
    {
        // Searches a box of mergeRadius on each axis and returns the first match found, not the
        // nearest one.
        for(Entity entity : item.getNearbyEntities(mergeRadius, mergeRadius, mergeRadius))
        {
            if(entity.getType() != EntityType.DROPPED_ITEM)
                continue;
            Item itemEntity = (Item)entity;
            // Excludes the item itself and items locked with delays over 1000. Similarity comes
            // from ItemStack.isSimilar, or from ItemUtil.isSameItem when the precise check is
            // enabled.
            if(itemEntity.getUniqueId() != item.getUniqueId() && itemEntity.getPickupDelay() <= 1000 &&
                    (!preciseSimilarityCheck ? itemEntity.getItemStack().isSimilar(item.getItemStack()) : ItemUtil.isSameItem(itemEntity.getItemStack(), item.getItemStack())))
            return itemEntity;
        }
        return null;
    }

    void updateHologram(Item item, int amount)
    {
        // With labels disabled, any existing name is hidden instead of updated.
        if(!Main.holoConfig.getBoolean("merge.hologram.enabled"))
        {
            item.setCustomNameVisible(false);
            return;
        }
        item.setCustomNameVisible(true);
        // When Nms.getInstance() returns an object, the name is sent as a component; otherwise it is
        // set as a legacy string.
        if(Nms.getInstance() != null)
            Nms.getInstance().setCustomName(item, buildHologram(item.getItemStack(), amount));
        else
            item.setCustomName(hologramText(item.getItemStack(), amount));
    }

    void refreshHologram(Item item)
    {
        updateHologram(item, item.getItemStack().getAmount());
    }

    void applyGlow(Item item, Player owner)
    {
        if(!Main.glowSupported || !Main.holoConfig.getBoolean("merge.hologram.glow.enabled"))
            return;

        // Glow is set for all online players in the configured color; the method does nothing when
        // glow is unsupported or disabled in config.
        GlowManager.getInstance().setGlowing(item, Bukkit.getOnlinePlayers(), Main.holoConfig.getChatColor("merge.hologram.glow.color"));
    }

    public Component buildHologram(ItemStack i, int amount)
    {
        Material material = i.getType();
        ItemMeta itemMeta = i.getItemMeta();
        // Items without a custom name use the material's translatable key, so clients show the
        // name in their own language; that result is cached per material.
        if(itemMeta == null || !itemMeta.hasDisplayName())
        {
            if(componentCache.containsKey(material))
            {
                // Only {amount} is substituted per call; the cached name part is reused as is.
                return replaceAmount((Component) componentCache.get(material), amount);
            }
            else
            {
                Component name = Component.translatable(Nms.getInstance().getTranslationKey(material));
                Component componentHologram = replaceName(BukkitComponentSerializer
                        .legacy().deserialize(hologramFormat), name);
                componentCache.put(material, componentHologram);
                return replaceAmount(componentHologram, amount);
            }
        }
        // Custom names are parsed from legacy color codes and are not cached, since they can
        // differ between items of one material.
        Component name = BukkitComponentSerializer.legacy().deserialize(itemMeta.getDisplayName());
        Component componentHologram = replaceName(BukkitComponentSerializer
                .legacy().deserialize(hologramFormat), name);
        return replaceAmount(componentHologram, amount);
    }

    private static Component replaceAmount(Component component, int amount)
    {
        // Sets the text of every {amount} match to the number.
        return component.replaceText(TextReplacementConfig.builder()
                .match(amountPattern)
                .replacement((result, input) -> input.content(String.valueOf(amount)))
                .build());
    }

    private static Component replaceName(Component component, Component name)
    {
        return component.replaceText(TextReplacementConfig.builder()
                .match(namePattern)
                .replacement((result, input) -> input.content("")
                        .append(name.color(input.asComponent().color())))
                .build());
    }

    public String hologramText(ItemStack i, int amount)
    {
        // When Main.langConfig is null, the name is always empty.
        if(Main.langConfig == null)
            return "";
        ItemMeta itemMeta = i.getItemMeta();
        String itemName;
        if(itemMeta == null || !itemMeta.hasDisplayName())
        {
            // Items with durability pass 0 as data, since their durability is damage; other items
            // pass their durability byte as the variant.
            Mat mat = Mat.requestXMaterial(i.getType().toString(), i.getType().getMaxDurability() != 0 ? (byte) 0 : (byte) i.getDurability());
            if(mat != null)
            {
                // Name lookup order is the block- key, then the item- key, then ItemNameUtil.
                itemName = Main.langConfig
                        .getString("block-minecraft-" + mat.toString().toLowerCase());
                if(itemName == null)
                    itemName = Main.langConfig.getString("item-minecraft-" + mat.toString().toLowerCase());
                if(itemName == null)
                    itemName = ItemNameUtil.getItemDisplayName(i);
            }
            else
                itemName = ItemNameUtil.getItemDisplayName(i);
        }
        else
            itemName = org.bukkit.ChatColor.GRAY + itemMeta.getDisplayName();
        // Unlike buildHologram, this builds a legacy string with plain text replacement and no
        // caching.
        return hologramFormat.replace("{name}", itemName).replace("{amount}", String.valueOf(amount));
    }
}
