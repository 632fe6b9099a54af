package dev.lone.serverbooster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import dev.lone.serverbooster.main.Config;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

class StartStopTest {
    @Test
    void writesConfigsKeepsEditsAndDisables() throws Exception {
        StandIn.wipeDataFolder();
        StandInServer server = StandIn.start("v1_20_R3");
        File folder = new File(StandIn.ROOT, "plugins/ServerBooster");
        for (String f : new String[]{"config_optimize_entities.yml", "config_merge.yml", "lang.yml", "messages.yml"})
            assertTrue(new File(folder, f).isFile(), f);
        assertEquals(25, Config.getTrackingRange());
        assertFalse(Main.isDisabling());
        server.disablePlugins();
        assertTrue(Main.isDisabling());

        File cfg = new File(folder, "config_optimize_entities.yml");
        Files.writeString(cfg.toPath(), Files.readString(cfg.toPath()).replace("tracking-range: 25", "tracking-range: 40"));
        server = StandIn.start("v1_20_R3");
        assertEquals(40, Config.getTrackingRange());
        assertTrue(Files.readString(cfg.toPath()).contains("tracking-range: 40"));
        server.disablePlugins();
    }
}
