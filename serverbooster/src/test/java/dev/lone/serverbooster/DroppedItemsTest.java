package dev.lone.serverbooster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.HostEntity;
import standin.HostWorld;
import standin.StandInServer;

class DroppedItemsTest {
    private static HostEntity item(StandInServer s, Material m, int amount, double x) {
        // Every item lands at y 64, z 10 in world, so only x sets the spacing; x 10 and 12 are two
        // blocks apart.
        return s.spawnItem(s.getWorld("world"), new ItemStack(m, amount), x, 64, 10);
    }

    @Test
    void itemsMergeWithinTheRadiusUpToTheCapAndShowAHologram() throws Exception {
        StandIn.configure(Map.of("config_merge.yml:merge.hologram.glow.enabled", true));
        StandInServer s = StandIn.start("v1_20_R3");
        HostEntity a = item(s, Material.STONE, 30, 10), b = item(s, Material.STONE, 50, 12);
        // The newer b is merged into the older a: 30 + 50 = 80.
        assertTrue(b.isDead());
        assertEquals(80, a.getItemStack().getAmount());
        assertTrue(a.isCustomNameVisible() && a.getCustomName().contains("block.minecraft.stone") && a.getCustomName().endsWith("x80"), a.getCustomName());
        assertTrue(a.isGlowing());
        // Glow works through scoreboard team serverbooster_WHITE, with the entity's UUID as its
        // entry.
        assertTrue(s.getScoreboardManager().getMainScoreboard().getTeam("serverbooster_WHITE").getEntries().contains(a.getUniqueId().toString()));

        HostEntity c = item(s, Material.STONE, 60, 11);
        // 80 + 60 = 140 would pass the cap, so c stays apart and a keeps 80.
        assertTrue(!c.isDead() && a.getItemStack().getAmount() == 80, "140 would pass the custom cap of 127");

        HostEntity d1 = item(s, Material.DIAMOND, 10, 30), d2 = item(s, Material.DIAMOND, 10, 32);
        // The gap is the same two blocks as for stone, yet DIAMOND stacks stay unmerged.
        assertTrue(!d1.isDead() && !d2.isDead(), "blacklisted");
        s.disablePlugins();
    }

    @Test
    void vanillaMergesRedrawTheHologramAndDeathDropsGlow() throws Exception {
        StandIn.configure(Map.of("config_merge.yml:merge.force_merge.enabled", false, "config_merge.yml:merge.hologram.glow.enabled", true,
                "config_merge.yml:merge.hologram.glow.only_player_dropped_items", true));
        StandInServer s = StandIn.start("v1_20_R3");
        HostEntity a = item(s, Material.STONE, 10, 10);
        item(s, Material.STONE, 20, 10.5);
        s.tick(1);
        // With force merge off, merging is left to the vanilla tick: 10 + 20 = 30, and the
        // hologram name is redrawn to x30.
        assertTrue(a.getItemStack().getAmount() == 30 && a.getCustomName().endsWith("x30"), a.getCustomName());

        HostEntity p = s.join("Steve", s.getWorld("world"), 40, 64, 10);
        p.getInventory().addItem(new ItemStack(Material.DIRT, 5));
        s.handleConsole("kill Steve");
        s.tick(21);
        HostEntity drop = (HostEntity) p.getNearbyEntities(2, 2, 2).get(0);
        // only_player_dropped_items is on, and the dirt Steve drops on death glows once 21 ticks
        // have passed.
        assertTrue(drop.getItemStack().getType() == Material.DIRT && drop.isGlowing());
        s.disablePlugins();
    }

    @Test
    void bigStacksAreHandedOutByHalfStacksOrOneByOne() throws Exception {
        StandIn.configure(Map.of());
        StandInServer s = StandIn.start("v1_20_R3");
        HostEntity p = s.join("Steve", s.getWorld("world"), 10, 64, 10);
        HostEntity stack = item(s, Material.STONE, 30, 10);
        item(s, Material.STONE, 50, 12);
        // The 30 and 50 stacks have already merged into 80.
        s.tick(20);
        s.handleConsole("pickup Steve " + stack.getEntityId());
        assertEquals(48, stack.getItemStack().getAmount());
        // One pickup hands over 32, half a 64 stack, leaving 80 − 32 = 48 on the ground; the
        // pickup sound goes to the player.
        assertEquals(Map.of("STONE", 32), p.getInventory().summary());
        assertTrue(p.packets.contains("SOUND ENTITY_ITEM_PICKUP"));
        s.handleConsole("pickup Steve " + stack.getEntityId());
        // A second pickup straight away is refused, and the log gives 10 ticks until the next one.
        assertTrue(s.consoleLog.contains("#" + stack.getEntityId() + " can be picked up in 10 ticks"));

        HostEntity swords = item(s, Material.DIAMOND_SWORD, 1, 40);
        item(s, Material.DIAMOND_SWORD, 1, 41);
        item(s, Material.DIAMOND_SWORD, 1, 42);
        s.tick(20);
        s.handleConsole("pickup Steve " + swords.getEntityId());
        // Three unstackable swords merge into an amount of 3, and a pickup hands out one, leaving
        // 2.
        assertEquals(2, swords.getItemStack().getAmount());
        assertEquals(1, p.getInventory().summary().get("DIAMOND_SWORD"));

        HostEntity other = item(s, Material.STONE, 30, 60);
        item(s, Material.STONE, 50, 62);
        s.handleConsole("hopper " + other.getEntityId());
        assertEquals(48, other.getItemStack().getAmount());
        // A hopper also takes 32, leaving 48.
        assertTrue(s.consoleLog.contains("hopper took {STONE=32}"));
        s.disablePlugins();
    }

    @Test
    void loginHidesBigStacksForATickAndOldVersionsNameItemsFromTheLanguageFile() throws Exception {
        StandIn.configure(Map.of());
        StandInServer s = StandIn.start("v1_15_R1");
        HostEntity stack = item(s, Material.STONE, 30, 10);
        item(s, Material.STONE, 50, 12);
        // On 1.15 the name is legacy colour text, with the item name taken from the language file.
        assertEquals("\u00a7eStone \u00a77x80", stack.getCustomName());
        s.join("Steve", s.getWorld("world"), 10, 64, 10);
        assertEquals(1, stack.getItemStack().getAmount());
        // On login, nearby big stacks show amount 1 with pickup delay 32767, so they cannot be
        // picked up meanwhile.
        assertEquals(32767, stack.getPickupDelay());
        s.tick(2);
        assertEquals(80, stack.getItemStack().getAmount());
        // Two ticks later the amount is back to 80 and the pickup delay reads 4.
        assertEquals(5, stack.getPickupDelay() + 1);

        HostEntity there = item(s, Material.STONE, 30, 100);
        item(s, Material.STONE, 50, 102);
        s.handleConsole("teleport Steve world 100 64 10");
        assertEquals(1, there.getItemStack().getAmount(), "stacks where the player arrives are hidden");
        // The stack near the starting spot is not hidden again.
        assertEquals(80, stack.getItemStack().getAmount());
        s.disablePlugins();
    }

    @Test
    void unloadedChunksKeepBigStacksAsOneWithTheirAmountInNbt() throws Exception {
        StandIn.configure(Map.of());
        StandInServer s = StandIn.start("v1_20_R3");
        HostWorld w = s.getWorld("world");
        HostEntity big = item(s, Material.STONE, 200, 5), small = item(s, Material.DIRT, 100, 9);
        w.unloadChunk(0, 0);
        // Stone 200 is kept as one item with 200 in its SBAmount tag, while dirt 100 keeps its
        // amount.
        assertEquals(1, big.getItemStack().getAmount());
        assertEquals(200, big.getItemStack().nbtTags().get("SBAmount"));
        assertEquals(100, small.getItemStack().getAmount());
        w.getChunkAt(0, 0);
        assertEquals(200, big.getItemStack().getAmount());
        // Reloading the chunk restores 200 and leaves no tags.
        assertTrue(big.getItemStack().nbtTags().isEmpty());

        HostEntity p = s.join("Steve", w, 0, 64, 0);
        s.tick(1);
        // The metadata packet sent to the joining player carries STONE x 1 while the server-side
        // stack holds 200.
        assertTrue(p.packets.contains("ENTITY_METADATA " + big.getEntityId() + " [8] ItemStack{STONE x 1}"), "clients see amount 1");
        s.disablePlugins();
        // Disabling stores the stack as 1 with its tag even though a player is nearby.
        assertEquals(200, big.getItemStack().nbtTags().get("SBAmount"), "stored as 1 on disable, also where a player is");
    }
}
