package dev.lone.serverbooster;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import standin.StandInServer;

/** Starts the stand-in server with this plugin's classes, as the server's loader would from its jar. */
final class StandIn {
    static final File ROOT = new File(".").getAbsoluteFile();

    private StandIn() {
    }

    static StandInServer start(String version) throws Exception {
        StandInServer server = StandInServer.create(version);
        server.loadPlugin(new File(ROOT, "../classes").getCanonicalFile());
        server.enablePlugins();
        return server;
    }

    static void wipeDataFolder() throws Exception {
        Path dir = new File(ROOT, "plugins").toPath();
        if (!Files.exists(dir)) return;
        try (Stream<Path> paths = Files.walk(dir)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
