package dev.lone.serverbooster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import standin.HostEntity;
import standin.StandInServer;

class ChunkThrottlerTest {
    /**
     * A 17 by 17 chunk view, 289 chunks, reaching eight chunks each way from the centre.
     */
    private static final int VIEW = 17 * 17;

    private static StandInServer start() throws Exception {
        StandIn.configure(Map.of("config_tps.yml:slow-down-chunk-packets.when-tps-below.enabled", true));
        return StandIn.start("v1_20_R3");
    }

    /** Chunks of a view whose squared chunk distance from its centre is below the throttler's 48. */
    private static final int NEAR = 145;

    @Test
    void farChunksWaitUnderLowTpsAndComeOutSixPerPlayerEveryFiveTicks() throws Exception {
        StandInServer s = start();
        HostEntity p = s.join("Steve", s.getWorld("world"), 0, 64, 0);
        assertEquals(VIEW, p.packets.size(), "good conditions: every chunk at once");

        s.setTps(18.0);
        p.teleport(new Location(s.getWorld("world"), 800, 64, 800));
        s.sendChunks(p);
        assertEquals(VIEW + NEAR, p.packets.size(), "near chunks pass, far ones wait");
        s.tick(5);
        // That leaves 289 − 145 = 144 far chunks queued, and five ticks release one batch of six.
        assertEquals(VIEW + NEAR + 6, p.packets.size());
        s.tick(15);
        // Fifteen more ticks give three more batches, 4 × 6 = 24 in all, still short of 144.
        assertEquals(VIEW + NEAR + 24, p.packets.size());
        assertTrue(p.packets.get(p.packets.size() - 1).startsWith("MAP_CHUNK"));

        s.callEvent(new org.bukkit.event.player.PlayerRespawnEvent((org.bukkit.entity.Player) p, p.getLocation()));
        s.tick(20);
        // Twenty ticks would have released 24 more if the queue had survived.
        assertEquals(VIEW + NEAR + 24, p.packets.size(), "a respawn drops the queue");
        s.disablePlugins();
    }

    @Test
    void highPingThrottlesAndUnlistedWorldsPass() throws Exception {
        StandInServer s = start();
        HostEntity p = s.join("Steve", s.getWorld("world"), 0, 64, 0);
        // TPS stays at its start value, so only the ping of 250 can trigger throttling here.
        p.ping = 250;
        p.teleport(new Location(s.getWorld("world"), 800, 64, 800));
        s.sendChunks(p);
        assertEquals(VIEW + NEAR, p.packets.size());

        p.teleport(new Location(s.getWorld("world_nether"), 800, 64, 800));
        s.sendChunks(p);
        // The nether adds a full 289 at once. Chunks still queued from world stay unsent because
        // no ticks pass.
        assertEquals(VIEW * 2 + NEAR, p.packets.size(), "world_nether is not listed");
        s.disablePlugins();
    }
}
