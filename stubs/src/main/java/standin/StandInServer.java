// The stand-in server: not Minecraft. It loads plugin jars from plugins/ by their plugin.yml, hands
// them their data folder and jar resources, runs the scheduler at 20 ticks a second, fires events and
// takes console lines. The version it emulates is the CraftServer subclass it is created as.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager {
    /** CraftBukkit package segment to the Minecraft version it stands for. */
    public static final Map<String, String> VERSIONS = new LinkedHashMap<>();

    static {
        String[] pairs = {"v1_14_R1", "1.14.4", "v1_15_R1", "1.15.2", "v1_16_R3", "1.16.5", "v1_17_R1", "1.17.1",
                "v1_18_R2", "1.18.2", "v1_19_R2", "1.19.3", "v1_19_R3", "1.19.4", "v1_20_R1", "1.20.1",
                "v1_20_R2", "1.20.2", "v1_20_R3", "1.20.4"};
        for (int i = 0; i < pairs.length; i += 2) VERSIONS.put(pairs[i], pairs[i + 1]);
    }

    public final List<String> consoleLog = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final ConcurrentLinkedQueue<String> consoleLines = new ConcurrentLinkedQueue<>();
    private final Logger logger = Logger.getLogger("Server");
    private final Console console = new Console();
    private File root = new File(".");
    private volatile boolean running;

    /** Creates the server for one version (e.g. v1_20_R3), as the current Bukkit server. */
    public static StandInServer create(String nmsVersion, File root) {
        if (!VERSIONS.containsKey(nmsVersion)) throw new IllegalArgumentException("Unknown version " + nmsVersion + ", one of " + VERSIONS.keySet());
        try {
            StandInServer server = (StandInServer) Class.forName("org.bukkit.craftbukkit." + nmsVersion + ".CraftServer").getConstructor().newInstance();
            server.root = root;
            new File(root, "plugins").mkdirs();
            Bukkit.setServer(server);
            return server;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getNmsVersion() {
        String pkg = getClass().getPackage().getName();
        return pkg.substring(pkg.lastIndexOf('.') + 1);
    }

    /** Loads one plugin from a jar or a classes folder holding plugin.yml. */
    public Plugin loadPlugin(File jarOrFolder) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{jarOrFolder.toURI().toURL()}, getClass().getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IllegalArgumentException("No plugin.yml in " + jarOrFolder);
        Map<String, Object> desc;
        try (java.io.InputStream in = yml.openStream()) {
            desc = new Yaml().load(in);
        }
        String name = String.valueOf(desc.get("name"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(desc.get("main")), true, loader).getConstructor().newInstance();
        plugin.init(name, new File(new File(root, "plugins"), name), loader, this);
        plugins.put(name, plugin);
        return plugin;
    }

    public void loadPlugins() throws Exception {
        File[] jars = new File(root, "plugins").listFiles((d, n) -> n.endsWith(".jar"));
        if (jars != null) for (File jar : jars) loadPlugin(jar);
    }

    public void enablePlugins() {
        for (Plugin p : plugins.values()) {
            logger.info("Enabling " + p.getName());
            ((JavaPlugin) p).setEnabled(true);
        }
    }

    public void disablePlugins() {
        for (Plugin p : plugins.values()) {
            logger.info("Disabling " + p.getName());
            ((JavaPlugin) p).setEnabled(false);
            scheduler.cancelTasks(p);
            HandlerList.unregisterAll(p);
        }
    }

    /** Runs ticks on the calling thread: console lines, then due tasks. */
    public synchronized void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            String line;
            while ((line = consoleLines.poll()) != null) handleConsole(line);
            scheduler.tick();
        }
    }

    public long getCurrentTick() {
        return scheduler.getCurrentTick();
    }

    /** A console line: a host action or a command. */
    public void handleConsole(String line) {
        String[] a = line.trim().split("\\s+");
        if (a[0].equals("tick")) tick(Integer.parseInt(a[1]));
        else dispatchCommand(console, line.trim());
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] a = commandLine.split(" ", 2);
        if (a[0].equals("say") && a.length > 1) {
            broadcast("[Server] " + a[1]);
            return true;
        }
        sender.sendMessage("Unknown command. Type \"help\" for help.");
        return false;
    }

    public void broadcast(String message) {
        console.sendMessage(message);
        for (Player p : getOnlinePlayers()) p.sendMessage(message);
    }

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "StandIn (MC: " + VERSIONS.get(getNmsVersion()) + ")";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.emptyList();
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>();
    }

    @Override
    public World getWorld(String name) {
        return null;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler h = m.getAnnotation(EventHandler.class);
                if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
                HandlerList.register(new RegisteredListener(listener, plugin, m, h.priority(), h.ignoreCancelled()));
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        for (RegisteredListener l : HandlerList.getRegisteredListeners()) l.callEvent(event);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = plugins.get(name);
        return p != null && p.isEnabled();
    }

    /** Starts the server: plugins from ./plugins, 20 ticks a second, console lines from standard input. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        String version = System.getProperty("standin.version", "v1_20_R3");
        StandInServer server = create(version, new File("."));
        System.out.println("Stand-in server for " + server.getVersion() + "; type stop to end");
        server.loadPlugins();
        server.enablePlugins();
        server.running = true;
        Thread ticker = new Thread(() -> {
            while (server.running) {
                long start = System.nanoTime();
                server.tick(1);
                long sleep = 50 - (System.nanoTime() - start) / 1_000_000;
                try {
                    if (sleep > 0) Thread.sleep(sleep);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "Server thread");
        ticker.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.isBlank()) server.consoleLines.add(line);
        }
        server.running = false;
        ticker.join();
        server.disablePlugins();
        server.scheduler.shutdown();
        System.out.println("Stopped");
        System.exit(0);
    }

    private class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            String plain = ChatColor.stripColor(message);
            consoleLog.add(plain);
            System.out.println(plain);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    }
}
