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

    /** ProtocolLib as present on a server. */
    public StandInProtocol protocol;
    /** How many chunks around a player the server sends. */
    public int viewDistance = 8;
    public final List<String> consoleLog = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final ConcurrentLinkedQueue<String> consoleLines = new ConcurrentLinkedQueue<>();
    private final Logger logger = Logger.getLogger("Server");
    private final Console console = new Console();
    private final Map<String, HostWorld> worlds = new LinkedHashMap<>();
    /** What the server's recent TPS reads (1, 5, 15 minutes); settable with setTps. */
    public final double[] recentTps = {20, 20, 20};
    private volatile Double fixedTps;
    private volatile boolean running;
    // CraftServer spawn switches (bukkit.yml spawn-limits), written by plugins through reflection
    public boolean monsterSpawn = true, animalSpawn = true, waterAnimalSpawn = true, ambientSpawn = true;

    /** Creates the server for one version (e.g. v1_20_R3), as the current Bukkit server, in the working directory. */
    public static StandInServer create(String nmsVersion) {
        if (!VERSIONS.containsKey(nmsVersion)) throw new IllegalArgumentException("Unknown version " + nmsVersion + ", one of " + VERSIONS.keySet());
        try {
            StandInServer server = (StandInServer) Class.forName("org.bukkit.craftbukkit." + nmsVersion + ".CraftServer").getConstructor().newInstance();
            new File("plugins").mkdirs();
            for (RegisteredListener l : HandlerList.getRegisteredListeners()) HandlerList.unregisterAll(l.getPlugin());
            server.nmsClass("MinecraftServer").getConstructor(double[].class).newInstance((Object) server.recentTps);
            server.createWorld("world");
            server.createWorld("world_nether");
            Bukkit.setServer(server);
            server.protocol = StandInProtocol.install();
            return server;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getNmsVersion() {
        String pkg = getClass().getPackage().getName();
        return pkg.substring(pkg.lastIndexOf('.') + 1);
    }

    /** The emulated version's server class of that simple name (1.17+ share one package per kind). */
    Class<?> nmsClass(String simpleName) throws ClassNotFoundException {
        if (getNmsVersion().compareTo("v1_17") < 0)
            return Class.forName("net.minecraft.server." + getNmsVersion() + "." + simpleName);
        switch (simpleName) {
            case "MinecraftServer":
                return Class.forName("net.minecraft.server.MinecraftServer");
            case "Entity":
            case "EntityInsentient":
                return Class.forName("net.minecraft.world.entity." + simpleName);
            default:
                return Class.forName("net.minecraft.server.level." + simpleName);
        }
    }

    private Object newInstance(String className, Object... args) {
        try {
            for (java.lang.reflect.Constructor<?> c : Class.forName(className).getConstructors())
                if (c.getParameterCount() == args.length) return c.newInstance(args);
            throw new IllegalStateException("No constructor for " + className);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates and loads a world, with the WorldLoadEvent. */
    public HostWorld createWorld(String name) {
        HostWorld w = (HostWorld) newInstance("org.bukkit.craftbukkit." + getNmsVersion() + ".CraftWorld");
        w.name = name;
        w.server = this;
        try {
            w.handle = nmsClass("WorldServer").getConstructor(HostWorld.class).newInstance(w);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        synchronized (worlds) {
            worlds.put(name, w);
        }
        callEvent(new org.bukkit.event.world.WorldLoadEvent(w));
        return w;
    }

    /** Unloads a world, with the WorldUnloadEvent; its players stay where they are. */
    public boolean unloadWorld(String name) {
        // The main world and worlds with players in them unload too, while CraftBukkit returns
        // false for both.
        HostWorld w = worlds.get(name);
        if (w == null) return false;
        org.bukkit.event.world.WorldUnloadEvent event = new org.bukkit.event.world.WorldUnloadEvent(w);
        callEvent(event);
        if (event.isCancelled()) return false;
        synchronized (worlds) {
            worlds.remove(name);
        }
        return true;
    }

    /**
     * Spawns an entity as the version's Craft class with its server-side handle. A dropped item gets
     * its stack; with that stack alone it spawns as in the world (ItemSpawnEvent), a player's drop
     * passes a second, null argument and gets no spawn event.
     */
    /** An item spawns in a world (as from a broken block), with the ItemSpawnEvent, then merges as vanilla does. */
    public HostEntity spawnItem(HostWorld world, org.bukkit.inventory.ItemStack stack, double x, double y, double z) {
        HostEntity item = spawn(world, org.bukkit.entity.EntityType.DROPPED_ITEM, x, y, z, stack);
        item.setPickupDelay(10);
        if (!item.isDead()) vanillaMerge(item);
        return item;
    }

    /** Vanilla merging: a similar item within a block takes this one, up to a normal stack, after the ItemMergeEvent. */
    public void vanillaMerge(HostEntity item) {
        for (org.bukkit.entity.Entity e : item.getNearbyEntities(1, 0.5, 1)) {
            if (!(e instanceof org.bukkit.entity.Item) || e.isDead()) continue;
            org.bukkit.inventory.ItemStack mine = item.getItemStack(), theirs = ((org.bukkit.entity.Item) e).getItemStack();
            if (!theirs.isSimilar(mine) || theirs.getAmount() + mine.getAmount() > mine.getMaxStackSize()) continue;
            org.bukkit.event.entity.ItemMergeEvent event = new org.bukkit.event.entity.ItemMergeEvent((org.bukkit.entity.Item) item, (org.bukkit.entity.Item) e);
            callEvent(event);
            if (event.isCancelled() || item.isDead() || e.isDead()) return;
            theirs.setAmount(theirs.getAmount() + mine.getAmount());
            item.remove();
            return;
        }
    }

    public HostEntity spawn(HostWorld world, org.bukkit.entity.EntityType type, double x, double y, double z, org.bukkit.inventory.ItemStack... item) {
        String kind = type == org.bukkit.entity.EntityType.PLAYER ? "Player" : type == org.bukkit.entity.EntityType.DROPPED_ITEM ? "Item"
                : type == org.bukkit.entity.EntityType.VILLAGER ? "Villager" : type == org.bukkit.entity.EntityType.WOLF ? "Wolf" : type.isAlive() ? "LivingEntity" : "Entity";
        HostEntity e = (HostEntity) newInstance("org.bukkit.craftbukkit." + getNmsVersion() + ".entity.Craft" + kind);
        e.type = type;
        e.x = x;
        e.y = y;
        e.z = z;
        if (item.length > 0) e.setItemStack(item[0]);
        try {
            String nms = kind.equals("Player") ? "EntityPlayer" : type.isAlive() && type != org.bukkit.entity.EntityType.ARMOR_STAND ? "EntityInsentient" : "Entity";
            e.handle = nmsClass(nms).getConstructor(HostEntity.class).newInstance(e);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
        world.addEntity(e);
        if (kind.equals("Item") && item.length == 1) {
            org.bukkit.event.entity.ItemSpawnEvent event = new org.bukkit.event.entity.ItemSpawnEvent((org.bukkit.entity.Item) e);
            callEvent(event);
            if (event.isCancelled()) e.remove();
        }
        return e;
    }

    /** Sets the TPS the server reports; null goes back to measuring it. */
    public void setTps(Double tps) {
        fixedTps = tps;
        if (tps != null) java.util.Arrays.fill(recentTps, tps);
    }

    /** Loads one plugin from a jar or a classes folder holding plugin.yml. */
    public Plugin loadPlugin(File jarOrFolder) throws Exception {
        // The plugin's own classes come from its jar first, so each load starts with fresh classes.
        URLClassLoader loader = new URLClassLoader(new URL[]{jarOrFolder.toURI().toURL()}, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (c == null && findResource(name.replace('.', '/') + ".class") != null) c = findClass(name);
                    return c != null ? c : super.loadClass(name, resolve);
                }
            }
        };
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IllegalArgumentException("No plugin.yml in " + jarOrFolder);
        Map<String, Object> desc;
        try (java.io.InputStream in = yml.openStream()) {
            desc = new Yaml().load(in);
        }
        String name = String.valueOf(desc.get("name"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(desc.get("main")), true, loader).getConstructor().newInstance();
        plugin.init(name, new File("plugins", name), loader, this);
        plugins.put(name, plugin);
        return plugin;
    }

    public void loadPlugins() throws Exception {
        File[] jars = new File("plugins").listFiles((d, n) -> n.endsWith(".jar"));
        if (jars != null) for (File jar : jars) loadPlugin(jar);
    }

    public void enablePlugins() {
        for (Plugin p : plugins.values()) {
            logger.info("Enabling " + p.getName());
            ((JavaPlugin) p).setEnabled(true);
        }
    }

    /**
     * Disables in load order, while Bukkit's plugin manager disables in reverse order.
     */
    public void disablePlugins() {
        for (Plugin p : plugins.values()) {
            logger.info("Disabling " + p.getName());
            ((JavaPlugin) p).setEnabled(false);
            callEvent(new org.bukkit.event.server.PluginDisableEvent(p));
            protocol.removeListeners(p);
            scheduler.cancelTasks(p);
            HandlerList.unregisterAll(p);
        }
    }

    /** One tick of the server thread: waiting console lines first, then the tick. */
    private synchronized void serverTick() {
        String line;
        while ((line = consoleLines.poll()) != null) handleConsole(line);
        tick(1);
    }

    /** Runs ticks on the calling thread: the tick counter, entities, then due tasks. */
    public synchronized void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            try {
                nmsClass("MinecraftServer").getField("currentTick").setInt(null, (int) scheduler.getCurrentTick() + 1);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            for (World w : getWorlds()) for (org.bukkit.entity.Entity e : w.getEntities()) ((HostEntity) e).tick();
            sendChangedItemData();
            scheduler.tick();
        }
    }

    public long getCurrentTick() {
        return scheduler.getCurrentTick();
    }

    /** A console line: a host action (see the README) or a command for the dispatcher. */
    public void handleConsole(String line) {
        try {
            if (!ConsoleActions.run(this, line.trim().split("\\s+"))) dispatchCommand(console, line.trim());
        } catch (RuntimeException e) {
            console.sendMessage("Bad line '" + line + "': " + e);
        }
    }

    /** Joins a player at a location, with the login event. */
    public HostEntity join(String name, HostWorld world, double x, double y, double z) {
        HostEntity p = spawn(world, org.bukkit.entity.EntityType.PLAYER, x, y, z);
        p.name = name;
        p.online = true;
        // Only PlayerLoginEvent fires, and a disallowed result still joins; a real server kicks
        // the player then, and fires PlayerJoinEvent after login.
        callEvent(new org.bukkit.event.player.PlayerLoginEvent((Player) p));
        sendChunks(p);
        return p;
    }

    /** Dropped items whose stack changed send it to the players of their world, as a server sends entity data. */
    private void sendChangedItemData() {
        for (World w : getWorlds())
            for (org.bukkit.entity.Entity e : w.getEntities()) {
                if (!(e instanceof org.bukkit.entity.Item)) continue;
                HostEntity item = (HostEntity) e;
                String now = String.valueOf(item.getItemStack());
                if (now.equals(item.sentStack)) continue;
                item.sentStack = now;
                for (Player p : w.getPlayers()) protocol.sendItemData((HostEntity) p, item);
            }
    }

    /** Sends the chunks around a player that it was not sent yet (a real server does on join and on moving). */
    public void sendChunks(HostEntity player) {
        int cx = (int) Math.floor(player.x) >> 4, cz = (int) Math.floor(player.z) >> 4;
        for (int x = cx - viewDistance; x <= cx + viewDistance; x++)
            for (int z = cz - viewDistance; z <= cz + viewDistance; z++)
                if (player.chunksSent.add(player.getWorld().getName() + " " + x + " " + z)) protocol.sendChunk(player, x, z);
    }

    /**
     * Only say is handled here and plugin commands are never reached, unlike Bukkit, which looks
     * commands up in its command map.
     */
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

    /**
     * Gives a new modifiable list on each call, unlike CraftBukkit, which gives an unmodifiable
     * view.
     */
    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        List<Player> out = new ArrayList<>();
        for (World w : getWorlds()) out.addAll(w.getPlayers());
        return out;
    }

    @Override
    public List<World> getWorlds() {
        synchronized (worlds) {
            return new ArrayList<>(worlds.values());
        }
    }

    @Override
    public HostWorld getWorld(String name) {
        synchronized (worlds) {
            return worlds.get(name);
        }
    }

    /**
     * Exact, case-sensitive match only, unlike Bukkit, which also falls back to a case-insensitive
     * name-prefix match.
     */
    public Player getPlayer(String name) {
        for (Player p : getOnlinePlayers()) if (p.getName().equals(name)) return p;
        return null;
    }

    private final org.bukkit.scoreboard.Scoreboard mainScoreboard = new org.bukkit.scoreboard.Scoreboard();

    @Override
    public org.bukkit.scoreboard.ScoreboardManager getScoreboardManager() {
        return () -> mainScoreboard;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /**
     * Scans the declared methods of every superclass, private ones included, and does not require
     * the plugin to be enabled; Bukkit reads the class's own declared and public inherited methods
     * and throws IllegalPluginAccessException for a disabled plugin.
     */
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

    /**
     * Fires on any thread, while Bukkit throws IllegalStateException when a synchronous event is
     * fired off the server thread.
     */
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
        StandInServer server = create(version);
        System.out.println("Stand-in server for " + server.getVersion() + "; type stop to end");
        server.loadPlugins();
        server.enablePlugins();
        server.running = true;
        Thread ticker = new Thread(() -> {
            long second = System.nanoTime();
            int ticks = 0;
            while (server.running) {
                long start = System.nanoTime();
                if (++ticks == 20) {
                    // Measured TPS: ticks in the last second, at most 20, unless it was set.
                    if (server.fixedTps == null) java.util.Arrays.fill(server.recentTps, Math.min(20, 20e9 / (start - second)));
                    second = start;
                    ticks = 0;
                }
                try {
                    server.serverTick();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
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
        while (!server.consoleLines.isEmpty() && ticker.isAlive()) Thread.sleep(50);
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
