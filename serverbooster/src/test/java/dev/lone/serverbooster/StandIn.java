package dev.lone.serverbooster;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import standin.StandInServer;

/** Starts the stand-in server with this plugin's classes, loaded as the server's loader loads a jar. */
final class StandIn {
    static final File DATA = new File("plugins/ServerBooster");
    /**
     * The plugin loaded last; StartStopTest reads it.
     */
    static Plugin plugin;

    private StandIn() {
    }

    /** A fresh data folder whose files hold the bundled values but the given ones ("file:key" to value). */
    static void configure(Map<String, Object> values) throws Exception {
        // "plugins" and "../classes" resolve against the working directory.
        Path dir = new File("plugins").toPath();
        // Reverse order deletes files before their folders, since File.delete fails on a folder
        // that is not empty.
        if (Files.exists(dir))
            try (Stream<Path> paths = Files.walk(dir)) {
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        DATA.mkdirs();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            // The text before the first colon names the file. The text after it is a dotted YAML
            // path, and any further colon part is dropped.
            String[] fileKey = e.getKey().split(":");
            File file = new File(DATA, fileKey[0]);
            // The first key of a file starts from the bundled copy. Later keys reopen the saved
            // file, so earlier keys are kept.
            YamlConfiguration yml = YamlConfiguration.loadConfiguration(file.exists() ? file : new File("../classes", fileKey[0]));
            yml.set(fileKey[1], e.getValue());
            yml.save(file);
        }
    }

    static StandInServer start(String version) throws Exception {
        return enable(StandInServer.create(version));
    }

    /**
     * Kept apart from start so a test can prepare the server before the plugin enables.
     */
    static StandInServer enable(StandInServer server) throws Exception {
        plugin = server.loadPlugin(new File("../classes").getCanonicalFile());
        server.enablePlugins();
        return server;
    }
}
