/*
 * Drives the block physics lag detector through console physics commands and the console log on
 * the test server. Once a chunk has a recorded peak, a later update there is cancelled. The world
 * holding that chunk then loses entity tracking, even for an entity the config exempts. The class
 * comment gives the reason for the real one-minute wait between bursts.
 */
package dev.lone.serverbooster;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;
import standin.HostEntity;
import standin.StandInServer;

class PhysicsLagTest {
    /** The detector keeps per-minute peaks, so this test waits a minute of real time. */
    @Test
    void chunkPastThePeakIsReportedCancelledAndLimitsTracking() throws Exception {
        StandIn.configure(Map.of("config_tps.yml:block-physics-lag-detector.lag.cancel-event", true,
                "config_optimize_entities.yml:trigger-options.always.untrack-ticks", 20,
                "config_optimize_entities.yml:ignore.tamed", true));
        StandInServer s = StandIn.start("v1_20_R3");
        HostEntity op = s.join("Op", s.getWorld("world"), 0, 64, 0);
        op.op = true;
        // The op owns the wolf, which makes it tamed, so ignore.tamed keeps it tracked at first.
        HostEntity wolf = s.spawn(s.getWorld("world"), EntityType.WOLF, 300, 64, 300);
        wolf.owner = op.getUniqueId();

        s.handleConsole("physics world 2 3 400");
        s.setTps(15.0);
        // Sends two 400-update bursts to chunk 2,3, and only the second is sent at 15 TPS.
        s.handleConsole("physics world 2 3 400");
        s.tick(70);
        assertTrue(OptimizerTest.tracked(wolf), "tamed and ignored");

        // Crosses into the next minute, so the earlier minute's count becomes a stored peak.
        Thread.sleep(61_000);
        s.handleConsole("physics world 2 3 1");
        // With cancel-event set in the config, the single update to that chunk is cancelled.
        assertTrue(s.consoleLog.contains("1 physics updates, 1 cancelled"));
        s.tick(70);
        assertFalse(OptimizerTest.tracked(wolf), "a world with a lagging chunk is limited");

        s.tick(200);
        // Chunk 2,3 shows as block 2*16=32, 0, 3*16=48, and the count is 400, not 800, so only the
        // burst sent at 15 TPS was counted.
        assertTrue(op.messages.contains("\u00a7cChunk at 32 0 48 had 400 block physics updates in a minute."));
        s.disablePlugins();
    }
}
