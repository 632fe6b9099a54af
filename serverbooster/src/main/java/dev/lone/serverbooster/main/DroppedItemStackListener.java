/*
 * Hides large dropped item stacks in chunks nobody is near and brings them back when players
 * return. A stack of 128 or more has its amount saved under the SBAmount NBT key and is shrunk to
 * 1. Chunk loads, logins, respawns, teleport destinations and pickups restore the saved amount,
 * while chunk unloads, quits, teleport origins and this plugin's disable shrink stacks again. The
 * EntityMetadataListener it owns separately rewrites dropped item metadata packets so clients see
 * an amount of 1, using the static index chosen here.
 */
package dev.lone.serverbooster.main;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketListener;
import com.comphenix.protocol.utility.MinecraftReflection;

import dev.lone.LoneLibs.nbt.nbtapi.NBTItem;
import dev.lone.LoneLibs.nbt.nbtapi.utils.MinecraftVersion;
import dev.lone.serverbooster.Main;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public class DroppedItemStackListener implements Listener
{
    Class itemStackClass = MinecraftReflection.getItemStackClass();
    Plugin plugin;
    ProtocolManager protocolManager;
    PacketListener metadataListener;
    /**
     * Metadata slot of a dropped item's stack, read by EntityMetadataListener. The constructor
     * sets it to 7 when Main.shiftedItemIndex is on and to 8 on 1.17 or newer; when both apply,
     * the version check wins because it runs last.
     */
    public static int itemMetadataIndex = 6;

    public DroppedItemStackListener(Plugin plugin)
    {
        this.plugin = plugin;

        if (Main.shiftedItemIndex)
        {
            itemMetadataIndex = 7;
        }

        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_17_R1))
        {
            itemMetadataIndex = 8;
        }
        protocolManager = ProtocolLibrary.getProtocolManager();
        // The packet listener handles entity metadata packets only, at the lowest priority.
        metadataListener = new EntityMetadataListener(this, plugin, ListenerPriority.LOWEST, PacketType.Play.Server.ENTITY_METADATA);
        register();
    }

    void register()
    {
        protocolManager.addPacketListener(metadataListener);

        ListenerRegistrar.registerListener(this, plugin);
    }

    /**
     * Removes only the packet listener and the glow teams; this method does not touch the Bukkit
     * event handlers.
     */
    public void unregister()
    {
        protocolManager.removePacketListener(metadataListener);
        ScoreboardGlower.removeGlowTeams();
    }

    // Stores the real amount of big stacks in NBT and shrinks them to 1
    void hideChunkStacks(Chunk chunk, Player checkPlayer, boolean checkViewers)
    {
        // With checkViewers set, the chunk is left alone while ChunkViewChecker reports players
        // other than checkPlayer; callers passing false skip that check.
        if (checkViewers && ChunkViewChecker.hasOtherPlayers(chunk, checkPlayer))
            return;

        Entity[] entities = chunk.getEntities();
        for (Entity entity : entities)
        {
            if (entity.getType() == EntityType.DROPPED_ITEM)
            {
                Item item = (Item) entity;
                // Only stacks of 128 and up are shrunk; for example, 200 becomes 1 with SBAmount
                // 200.
                if (item.getItemStack().getAmount() >= 128)
                {
                    ItemStack newItem = item.getItemStack();
                    // The tagged stack from nbti.getItem() replaces the entity's stack, so the
                    // real amount survives in NBT while the entity holds 1.
                    NBTItem nbti = new NBTItem(newItem);
                    nbti.setInteger("SBAmount", nbti.getItem().getAmount());
                    nbti.saveMetaChanges();
                    newItem = nbti.getItem();
                    newItem.setAmount(1);
                    item.getItemStack().setAmount(1);
                    item.setItemStack(newItem);
                }
            }
        }
    }

    void restoreChunkItems(Chunk chunk)
    {
        Entity[] entities = chunk.getEntities();
        for (Entity entity : entities)
        {
            if (entity.getType() == EntityType.DROPPED_ITEM)
            {
                restoreItem((Item) entity);
            }
        }
    }

    void restoreItem(Item item)
    {
        // A hidden stack always has amount 1, so anything else is skipped before any NBT is read;
        // a stack of 1 without SBAmount is also left as it is.
        if (item.getItemStack().getAmount() != 1)
            return;

        ItemStack iStack = item.getItemStack();
        NBTItem nbti = new NBTItem(iStack);

        if (!nbti.hasNBTData())
            return;

        if (!nbti.hasKey("SBAmount"))
            return;

        int realAmount = nbti.getInteger("SBAmount");
        // The key is removed before the stack is put back, so a restored stack carries no marker
        // and a later hide writes a fresh value.
        nbti.removeKey("SBAmount");
        nbti.saveMetaChanges();

        ItemStack newItem = nbti.getItem();
        newItem.setAmount(realAmount);

        item.setItemStack(newItem);
        item.getItemStack().setAmount(realAmount);
    }

    /**
     * Shrinks stacks as the chunk is unloaded, so they are saved at amount 1 and grown again by
     * onChunkLoad.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    void onChunkUnload(ChunkUnloadEvent e)
    {
        hideChunkStacks(e.getChunk(), null, false);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    void onPluginDisable(PluginDisableEvent e)
    {
        if (e.getPlugin() != plugin)
            return;
        List<World> worlds = Bukkit.getServer().getWorlds();
        for (World w : worlds)
        {
            Chunk[] loadedChunks = w.getLoadedChunks();
            for (Chunk chunk : loadedChunks)
            {
                // Chunks that players can see are shrunk too: nothing restores them once this
                // plugin is gone, and a stack saved with its full amount would be cut.
                hideChunkStacks(chunk, null, false);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    void onChunkLoad(ChunkLoadEvent e)
    {
        restoreChunkItems(e.getChunk());
    }

    /**
     * The destination is restored first. The origin is shrunk only if no other player is viewing
     * it, with the teleporting player left out of that check.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    void onTeleport(PlayerTeleportEvent e)
    {
        restoreChunkItems(e.getTo().getChunk());
        hideChunkStacks(e.getFrom().getChunk(), e.getPlayer(), true);
    }

    /**
     * Restores the chunk at the player's position when they log in; nothing is hidden here.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    void onLogin(PlayerLoginEvent e)
    {
        Chunk chunk = e.getPlayer().getLocation().getChunk();
        restoreChunkItems(chunk);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    void onQuit(PlayerQuitEvent e)
    {
        Chunk chunk = e.getPlayer().getLocation().getChunk();
        hideChunkStacks(chunk, e.getPlayer(), true);
    }

    @EventHandler
    void onRespawn(PlayerRespawnEvent e)
    {
        restoreChunkItems(e.getRespawnLocation().getChunk());
    }

    /**
     * Runs at LOWEST priority, so the full amount is back on the stack before later handlers and
     * the pickup itself see it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    void onPickup(PlayerPickupItemEvent e)
    {
        restoreItem(e.getItem());
    }

    @EventHandler(priority = EventPriority.LOWEST)
    void onInventoryPickup(InventoryPickupItemEvent e)
    {
        restoreItem(e.getItem());
    }
}
