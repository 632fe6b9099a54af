/*
 * Checks that unloading a chunk in an enabled world removes entities beyond their per-chunk rule.
 * Named entities and ignored types are spared, and a world not enabled is left untouched. Each
 * removal writes one line to the ServerBooster logger, which the test counts.
 */
package dev.lone.serverbooster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;
import standin.HostWorld;
import standin.StandInServer;

class EntityLimiterTest {
    private static long count(HostWorld w, EntityType type) {
        // Loads chunk 0,0 back first so that its remaining entities are counted.
        w.getChunkAt(0, 0);
        return w.getEntities().stream().filter(e -> e.getType() == type).count();
    }

    private static void spawn(StandInServer s, HostWorld w, EntityType type, int n) {
        // x runs from 3 to 12 and z stays 3, so every entity lands in chunk 0,0.
        for (int i = 0; i < n; i++) s.spawn(w, type, 3 + i % 10, 64, 3);
    }

    @Test
    void chunkUnloadCullsBeyondEachRuleAndSparesTheExempt() throws Exception {
        StandIn.configure(Map.of());
        StandInServer s = StandIn.start("v1_20_R3");
        List<String> log = new ArrayList<>();
        // Collects every log message so that removal lines can be counted afterwards.
        Logger.getLogger("ServerBooster").addHandler(new Handler() {
            public void publish(LogRecord r) {
                log.add(r.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        HostWorld world = s.getWorld("world"), nether = s.getWorld("world_nether");
        spawn(s, world, EntityType.ZOMBIE, 12);
        spawn(s, world, EntityType.VILLAGER, 4);
        spawn(s, world, EntityType.ARMOR_STAND, 30);
        spawn(s, world, EntityType.PIG, 25);
        Entity named = s.spawn(world, EntityType.ZOMBIE, 5, 64, 5);
        named.setCustomName("Bob");
        spawn(s, nether, EntityType.ZOMBIE, 12);

        world.unloadChunk(0, 0);
        nether.unloadChunk(0, 0);
        // The 12 plain zombies are cut to the rule's 5, and the named one is spared by
        // isRemovable.
        assertEquals(6, count(world, EntityType.ZOMBIE), "5 by the rule, and the named one");
        assertEquals(4, count(world, EntityType.VILLAGER));
        assertEquals(30, count(world, EntityType.ARMOR_STAND), "an ignored type");
        // The 25 pigs are cut to 20.
        assertEquals(20, count(world, EntityType.PIG), "no rule of its own: the default maximum");
        assertEquals(12, count(nether, EntityType.ZOMBIE), "a world not enabled");
        // 13 zombies minus the 6 kept gives 7 removal lines.
        assertEquals(7, log.stream().filter(l -> l.startsWith("Chunk unload removed: ZOMBIE")).count());
        s.disablePlugins();
    }
}
