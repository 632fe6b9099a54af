/*
 * Checks the entity tracking optimizer across server versions. Far entities lose tracking and
 * ticking, and get both back when a player comes near or the plugin disables. Ignore filters and
 * excluded types keep entities tracked, and the TPS trigger waits for low TPS. With worlds set to
 * ALL, later worlds are covered, AI frozen by an earlier run is given back at enable, and chunk or
 * world unloads put entities back.
 */
package dev.lone.serverbooster;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.EntityType;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import standin.HostEntity;
import standin.HostWorld;
import standin.NmsEntity;
import standin.StandInServer;

class OptimizerTest {
    private static final String FILE = "config_optimize_entities.yml:";

    private static Map<String, Object> fast(Object... more) {
        // Entities are untracked after 20 ticks in always mode, checked every 20 ticks, with
        // ticking disabled once untracked. The 70 ticks used below therefore span several checks.
        Map<String, Object> values = new HashMap<>(Map.of(FILE + "trigger-options.always.untrack-ticks", 20,
                FILE + "check-untracked-entities-frequency", 20, FILE + "disable-tick-for-untracked-entities", true));
        // Extra arguments come as key, value pairs, each key prefixed with the file name, for
        // example fast("ignore.custom-named", true).
        for (int i = 0; i < more.length; i += 2) values.put(FILE + more[i], more[i + 1]);
        return values;
    }

    static boolean tracked(HostEntity e) {
        // An entity counts as tracked while its id is in the host world's tracker map.
        return e.getHostWorld().tracker.containsKey(e.getEntityId());
    }

    static boolean ticking(HostEntity e) {
        return ((NmsEntity) e.handle).isTicking();
    }

    @ParameterizedTest
    @ValueSource(strings = {"v1_14_R1", "v1_15_R1", "v1_16_R3", "v1_17_R1", "v1_18_R2", "v1_19_R2", "v1_19_R3", "v1_20_R1", "v1_20_R2", "v1_20_R3"})
    void untracksFarEntitiesRestoresNearOnesAndPutsAllBackOnDisable(String version) throws Exception {
        StandIn.configure(fast());
        StandInServer s = StandIn.start(version);
        HostWorld w = s.getWorld("world");
        HostEntity player = s.join("Steve", w, 0, 64, 0);
        // far is about 141 blocks from the player at the origin (√(100² + 100²)), while near is
        // only 5 blocks along each axis.
        HostEntity far = s.spawn(w, EntityType.ZOMBIE, 100, 64, 100), near = s.spawn(w, EntityType.ZOMBIE, 5, 64, 5);
        s.tick(70);
        assertFalse(tracked(far));
        assertFalse(ticking(far));
        assertTrue(tracked(near) && ticking(near) && tracked(player));

        player.teleport(new Location(w, 100, 64, 100));
        s.tick(20);
        // Once the player stands next to far, 20 ticks bring its tracking and ticking back.
        assertTrue(tracked(far) && ticking(far));

        s.tick(50);
        s.disablePlugins();
        // Disabling puts every entity back, tracked and ticking, whatever the last check did.
        assertTrue(tracked(far) && ticking(far) && tracked(near) && ticking(near));
    }

    @Test
    void ignoreFiltersAndExcludedTypesKeepEntitiesTracked() throws Exception {
        StandIn.configure(fast("ignore.custom-named", true, "ignore.invulnerable", true));
        StandInServer s = StandIn.start("v1_20_R3");
        HostWorld w = s.getWorld("world");
        s.join("Steve", w, 0, 64, 0);
        HostEntity plain = s.spawn(w, EntityType.ZOMBIE, 100, 64, 100);
        HostEntity named = s.spawn(w, EntityType.ZOMBIE, 100, 64, 100), invulnerable = s.spawn(w, EntityType.ZOMBIE, 100, 64, 100);
        named.setCustomName("Bob");
        invulnerable.setInvulnerable(true);
        HostEntity[] kept = {named, invulnerable, s.spawn(w, EntityType.VILLAGER, 100, 64, 100), s.spawn(w, EntityType.ARMOR_STAND, 100, 64, 100),
                s.spawn(w, EntityType.ITEM_FRAME, 100, 64, 100), s.spawn(w, EntityType.DROPPED_ITEM, 100, 64, 100, new org.bukkit.inventory.ItemStack(org.bukkit.Material.STONE)),
                s.spawn(w, EntityType.ARROW, 100, 64, 100), s.spawn(w, EntityType.ENDER_DRAGON, 100, 64, 100), s.join("Alex", w, 300, 64, 300)};
        s.tick(70);
        assertFalse(tracked(plain));
        // The assertion message names the type that failed.
        for (HostEntity e : kept) assertTrue(tracked(e), e.getType().name());
        s.disablePlugins();
    }

    @Test
    void tpsModeWaitsForLowTps() throws Exception {
        StandIn.configure(fast("trigger-options.always.enabled", false, "trigger-options.when-tps-below.enabled", true,
                "trigger-options.when-tps-below.untrack-ticks", 20));
        StandInServer s = StandIn.start("v1_20_R3");
        HostWorld w = s.getWorld("world");
        s.join("Steve", w, 0, 64, 0);
        HostEntity far = s.spawn(w, EntityType.ZOMBIE, 100, 64, 100);
        s.tick(70);
        // At the start TPS the trigger does not fire, so far stays tracked.
        assertTrue(tracked(far));
        s.setTps(15.0);
        s.tick(70);
        assertFalse(tracked(far));
        s.disablePlugins();
    }

    @Test
    void allWorldsLaterWorldsUnloadsAndFrozenAi() throws Exception {
        StandIn.configure(fast("worlds", java.util.List.of("ALL"), "fix-ai-previous-update", true));
        // The server is created without enabling the plugin, so the frozen zombie exists before
        // the plugin starts.
        StandInServer s = StandInServer.create("v1_20_R3");
        HostEntity frozen = s.spawn(s.getWorld("world_nether"), EntityType.ZOMBIE, 100, 64, 100);
        frozen.setAI(false);
        // Marks the zombie as frozen by the plugin under the serverbooster:serverbooster.frozen
        // key.
        frozen.getPersistentDataContainer().set(new NamespacedKey("serverbooster", "serverbooster.frozen"), PersistentDataType.BYTE, (byte) 1);
        StandIn.enable(s);
        // With fix-ai-previous-update on, enabling gives the AI back and removes the mark.
        assertTrue(frozen.hasAI());
        assertFalse(frozen.getPersistentDataContainer().has(new NamespacedKey("serverbooster", "serverbooster.frozen"), PersistentDataType.BYTE));

        // later is created after enable, yet ALL still covers it.
        HostWorld later = s.createWorld("later");
        HostWorld nether = s.getWorld("world_nether");
        HostEntity inNether = s.spawn(nether, EntityType.ZOMBIE, 300, 64, 300), other = s.spawn(nether, EntityType.ZOMBIE, 500, 64, 500);
        HostEntity inLater = s.spawn(later, EntityType.ZOMBIE, 300, 64, 300);
        s.tick(70);
        assertFalse(tracked(inNether));
        assertFalse(tracked(inLater));

        // 500 >> 4 = 31 is the chunk of other, not of inNether, yet the unload puts every nether
        // entity back.
        nether.unloadChunk(500 >> 4, 500 >> 4);
        assertTrue(tracked(inNether), "a chunk unload puts the world's entities back");
        s.tick(70);
        assertFalse(tracked(inNether));
        s.unloadWorld("world_nether");
        // Unloading the world restores both tracking and ticking for its entities.
        assertTrue(tracked(inNether) && ticking(inNether));
        s.disablePlugins();
    }
}
