/*
 * Tests two features by starting the server on a config written per test. A low-TPS command group
 * is tested by counting its say output in the console log. An override of spigot.yml and
 * bukkit.yml is tested by comparing a world's settings with it off on v1_16_R3 and on under
 * v1_20_R3.
 */
package dev.lone.serverbooster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.spigotmc.SpigotWorldConfig;
import standin.NmsWorld;
import standin.StandInServer;

class TpsCommandsTest {
    /**
     * Counts exact lines, not presence, so the second run of the same command can be told from the
     * first.
     */
    private static long said(StandInServer s, String text) {
        return s.consoleLog.stream().filter(l -> l.equals("[Server] " + text)).count();
    }

    @Test
    void groupRunsItsCommandsBelowItsTpsThenWaitsItsDelay() throws Exception {
        // Only the group's delay and its single command are set, and settings left unset, such as
        // the group's TPS threshold, come from the bundled file.
        StandIn.configure(Map.of("config_tps.yml:tps-commands.enabled", true,
                "config_tps.yml:tps-commands.commands.low.delay_ticks", 100,
                "config_tps.yml:tps-commands.commands.low.list.1.command", "say low {tps}",
                "config_tps.yml:tps-commands.commands.low.list.1.delay_ticks", 10));
        StandInServer s = StandIn.start("v1_20_R3");
        s.tick(40);
        assertEquals(0, said(s, "low 20"), "TPS above the group's tps: nothing runs");

        // At 15.4 TPS, {tps} prints as "15", with no decimals.
        s.setTps(15.4);
        // Traced from the drop: after 8 ticks the 10-tick command delay hasn't passed, and by 18
        // the command has run once.
        s.tick(8);
        assertEquals(0, said(s, "low 15"), "the command waits its own delay");
        s.tick(10);
        assertEquals(1, said(s, "low 15"));
        // At 78 ticks the 100-tick group delay still holds, and by 128 the group has run again.
        s.tick(60);
        assertEquals(1, said(s, "low 15"), "the group waits its delay before running again");
        s.tick(50);
        assertEquals(2, said(s, "low 15"));
        s.disablePlugins();
    }

    @Test
    void overrideWritesSpigotAndBukkitSettingsOnlyWhenOn() throws Exception {
        StandIn.configure(Map.of());
        StandInServer s = StandIn.start("v1_16_R3");
        SpigotWorldConfig spigot = ((NmsWorld) s.getWorld("world").handle).spigotConfig;
        // 8 is the world's own value, untouched while the override is off.
        assertEquals(8, spigot.mobSpawnRange);
        assertFalse(s.consoleLog.contains("Override of spigot.yml and bukkit.yml configs completed"));
        s.disablePlugins();

        StandIn.configure(Map.of("config_optimize_entities.yml:override_spigot_bukkit_configs", true,
                "config_optimize_entities.yml:spawn-limits.monsters", false,
                "config_optimize_entities.yml:entity-activation-range.monsters", 20,
                "config_optimize_entities.yml:ticks-per.animal-spawns", 300));
        s = StandIn.start("v1_20_R3");
        spigot = ((NmsWorld) s.getWorld("world").handle).spigotConfig;
        // No key here sets mobSpawnRange, so 3 comes from the plugin's own values once the
        // override is on.
        assertEquals(3, spigot.mobSpawnRange);
        assertEquals(20, spigot.monsterActivationRange);
        assertEquals(300, s.getWorld("world").getTicksPerAnimalSpawns());
        // spawn-limits.monsters false turns monster spawning off, while animals keep spawning.
        assertFalse(s.monsterSpawn);
        assertTrue(s.animalSpawn);
        assertTrue(s.consoleLog.contains("Override of spigot.yml and bukkit.yml configs completed"));
        s.disablePlugins();
    }
}
