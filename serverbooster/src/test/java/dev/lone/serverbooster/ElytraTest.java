package dev.lone.serverbooster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import standin.HostEntity;
import standin.StandInServer;

class ElytraTest {
    @Test
    void glidingFireworksAndRiptideGetTheirCooldowns() throws Exception {
        StandIn.configure(Map.of());
        StandInServer s = StandIn.start("v1_20_R3");
        HostEntity p = s.join("Steve", s.getWorld("world"), 0, 64, 0);
        s.handleConsole("use Steve firework_rocket");
        s.tick(10);
        // Without gliding, ten ticks pass with no cooldown.
        assertEquals(0, p.getCooldown(Material.FIREWORK_ROCKET), "not gliding");

        s.handleConsole("glide Steve on");
        s.handleConsole("use Steve firework_rocket");
        s.tick(5);
        // After five ticks the rocket cooldown reads 40.
        assertEquals(40, p.getCooldown(Material.FIREWORK_ROCKET));
        s.handleConsole("use Steve firework_rocket");
        assertTrue(s.consoleLog.contains("Steve was denied the use of FIREWORK_ROCKET"));

        s.handleConsole("riptide Steve");
        assertEquals(0, p.getCooldown(Material.TRIDENT), "riptide counts during a storm only");
        s.handleConsole("storm world on");
        s.handleConsole("riptide Steve");
        // With the storm on, riptide sets a trident cooldown of 60.
        assertEquals(60, p.getCooldown(Material.TRIDENT));

        HostEntity q = s.join("Alex", s.getWorld("world_nether"), 0, 64, 0);
        s.handleConsole("glide Alex on");
        s.handleConsole("use Alex firework_rocket");
        s.tick(5);
        // Alex glides in world_nether, so his rocket gets no cooldown.
        assertEquals(0, q.getCooldown(Material.FIREWORK_ROCKET), "world_nether is not listed");
        s.disablePlugins();
    }
}
