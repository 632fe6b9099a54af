/*
 * Starts the plugin on a fresh data folder and checks that it writes its five config and message
 * files and sets its disabling flag on disable. It then hand-edits tracking-range and restarts,
 * proving the edit is loaded and not overwritten.
 */
package dev.lone.serverbooster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;
import standin.StandInServer;

class StartStopTest {
    @Test
    void writesConfigsKeepsEditsAndDisables() throws Exception {
        StandIn.configure(Map.of());
        StandInServer server = StandIn.start("v1_20_R3");
        for (String f : new String[]{"config_optimize_entities.yml", "config_tps.yml", "config_merge.yml", "lang.yml", "messages.yml"})
            assertTrue(new File(StandIn.DATA, f).isFile(), f);
        server.disablePlugins();
        // invoke(null) works only because isDisabling is static.
        assertEquals(true, StandIn.plugin.getClass().getMethod("isDisabling").invoke(null));

        File cfg = new File(StandIn.DATA, "config_optimize_entities.yml");
        // This relies on the bundled file containing exactly "tracking-range: 25", and if it
        // doesn't, nothing changes and the 40 check fails.
        Files.writeString(cfg.toPath(), Files.readString(cfg.toPath()).replace("tracking-range: 25", "tracking-range: 40"));
        server = StandIn.start("v1_20_R3");
        // The class goes through the plugin's loader, since the test's own copy would be a
        // separate class with separate static state.
        Class<?> config = StandIn.plugin.getClass().getClassLoader().loadClass("dev.lone.serverbooster.main.Config");
        assertEquals(40, config.getMethod("getTrackingRange").invoke(null));
        assertTrue(Files.readString(cfg.toPath()).contains("tracking-range: 40"));
        server.disablePlugins();
    }
}
