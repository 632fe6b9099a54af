/*
 * Tracks how many block physics events fire per minute in each chunk while server TPS is at or
 * below a configured low mark, and reports chunks whose peak passes a warning threshold. The
 * physics event handler feeds one ChunkUpdateCounter per chunk key into the shared concurrent map.
 * An async timer started by start() sorts those counters by peak, warns ops and the log about each
 * chunk over the threshold, and then resets that peak. getReport builds a text list of the busiest
 * chunks from the same map. The thresholds live in static fields filled by the constructor, so
 * every instance and ChunkCounters.isLimited use the values from the latest construction.
 */
package dev.lone.serverbooster.main;

import dev.lone.serverbooster.Main;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.plugin.Plugin;

//Counts block physics updates per chunk while TPS is low and warns about chunks with too many
public class BlockPhysicsLagDetector implements Listener
{
    /**
     * Names of the worlds whose physics events are counted; events in any world not listed here
     * are ignored.
     */
    private final HashSet worlds;
    Plugin plugin;
    private static final int MAX_LISTED_CHUNKS = 30;
    /**
     * Static settings shared with ChunkCounters.isLimited; constructing another detector
     * overwrites them for all instances.
     */
    private static double lowTps;
    private static int warningThreshold;
    private static boolean notifyOp;
    private static boolean cancelEvent;
    /**
     * Keyed by chunkKey. Events add to it on the main thread while the async timer reads it, so it
     * is a concurrent map.
     */
    ChunkCounters chunkCounters = new ChunkCounters();

    public BlockPhysicsLagDetector(Plugin plugin)
    {
        this.plugin = plugin;
        lowTps = Main.settings.config.getDouble("block-physics-lag-detector.low-tps", 18.0);
        warningThreshold =
                Main.settings.config.getInt("block-physics-lag-detector.lag.warning-threshold", 300);
        notifyOp =
                Main.settings.config.getBoolean("block-physics-lag-detector.lag.notify-op", true);
        cancelEvent =
                Main.settings.config.getBoolean("block-physics-lag-detector.lag.cancel-event", false);
        this.worlds = new HashSet(Main.settings.config.getStringList("block-physics-lag-detector.worlds"));
    }

    public void start()
    {
        // With the feature disabled, neither the listener nor the timer is set up, so the map
        // stays empty and getReport yields an empty string.
        if (!Main.settings.config.getBoolean("block-physics-lag-detector.enabled", true))
            return;

        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Runs off the main thread 20 ticks after start and then every 300 ticks, which is 15
        // seconds at 20 TPS; a run does nothing while TPS is above lowTps.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            if (ServerStats.getInstance().getTps() > lowTps)
                return;
            // The map is sorted highest peak first, so warnings come out busiest chunk first.
            Map map = sortByCount(chunkCounters);
            Iterator it = map.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry entry = (Map.Entry) it.next();

                // The check is strictly greater than: with the default threshold of 300, a peak of
                // 300 stays silent and a peak of 301 warns.
                if (((ChunkUpdateCounter) entry.getValue()).getMaxCount() > warningThreshold)
                {
                    String message =
                            Main.messages.getMessage("chunk-too-many-updates")
                                    .replace("{coords}",
                                            ((ChunkUpdateCounter) entry.getValue()).getCoords())
                                    .replace("{count}",
                                            ((ChunkUpdateCounter) entry.getValue()).getMaxCount() + "");
                    if (notifyOp)
                    {
                        Iterator it2 = Bukkit.getOnlinePlayers().iterator();
                        while (it2.hasNext())
                        {
                            Player op = (Player) it2.next();
                            if (op.isOp())
                                op.sendMessage(message);
                        }
                    }
                    // After logging, the peak is reset, so a chunk is reported again only after a
                    // later finished minute passes the threshold; the reset also ends the event
                    // cancellation in onBlockPhysics for that chunk.
                    plugin.getLogger().warning(message);
                    ((ChunkUpdateCounter) entry.getValue()).reset();
                }
            }
        }, 20L, 300L);
    }

    @EventHandler
    private void onBlockPhysics(BlockPhysicsEvent e)
    {
        // Counting happens only while TPS is at or below lowTps, so chunks are measured only
        // during lag.
        double tps = ServerStats.getInstance().getTps();
        if (tps > lowTps)
            return;
        if (!this.worlds.contains(e.getBlock().getWorld().getName()))
            return;
        Chunk chunk = e.getBlock().getChunk();
        long key = chunkKey(chunk);
        // The first event for a chunk creates its counter; computeIfAbsent on the concurrent map
        // makes that creation atomic with respect to the async reader.
        ChunkUpdateCounter counter = (ChunkUpdateCounter) this.chunkCounters.computeIfAbsent(
                key,
                (k) -> new ChunkUpdateCounter(chunk)
        );
        counter.recordUpdate();
        // Cancellation depends on the recorded peak, not on the current minute's count. A chunk
        // therefore stays throttled from the moment a finished minute exceeds the threshold until
        // the timer resets its peak.
        if (cancelEvent)
        {
            if (counter.getMaxCount() > warningThreshold)
            {
                e.setCancelled(true);
            }
        }
    }

    /**
     * Lists each counted chunk as world, block origin and peak per minute, busiest first. As a
     * side effect, it prints a low TPS line to the console when TPS is at or below lowTps.
     */
    public String getReport()
    {
        int goodValues = 0;
        Map map = sortByCount(chunkCounters);

        StringBuilder list = new StringBuilder();
        double tps = ServerStats.getInstance().getTps();
        if (tps <= lowTps)
        {
            Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "LOW TPS: " + ChatColor.WHITE + ServerStats.getInstance().getTps() + "\n");
        }
        Iterator it = map.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry entry = (Map.Entry) it.next();
            list.append(
                    ((ChunkUpdateCounter) entry.getValue()).getWorldName() + ": " +
                            ((ChunkUpdateCounter) entry.getValue()).getCoords() + ": " +
                            ((ChunkUpdateCounter) entry.getValue()).getMaxCount() + " max per minute updates\n"
            );
            goodValues++;
            // After MAX_LISTED_CHUNKS lines, the rest are counted in one skip line.
            if (goodValues >= MAX_LISTED_CHUNKS && it.hasNext())
            {
                // Example: with 45 counters, 30 lines are written and then "skipped 15".
                list.append("... skipped " + (chunkCounters.size() - MAX_LISTED_CHUNKS) + ", too many values\n");
                break;
            }
        }
        return list.toString();
    }

    /**
     * Sorts ascending by peak through a stream collected into a LinkedHashMap, which keeps that
     * order, then reverses it to get highest first.
     */
    private LinkedHashMap sortByCount(Map map)
    {
        return reverseOrder((LinkedHashMap) ((Map<Object, Object>) map).entrySet().stream().sorted(Comparator.comparingInt((entry) -> ((ChunkUpdateCounter) ((Map.Entry) entry).getValue()).getMaxCount())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (u, v) -> u, LinkedHashMap::new)));
    }

    /**
     * Copies the entries into a list and walks it backwards from the end into a new LinkedHashMap,
     * so the result holds the same entries in opposite order and the input map is not modified.
     */
    public static LinkedHashMap reverseOrder(LinkedHashMap mp)
    {
        LinkedHashMap revMap = new LinkedHashMap();
        ListIterator it = new ArrayList(mp.entrySet()).listIterator(mp.entrySet().size());
        while (it.hasPrevious())
        {
            Map.Entry entry = (Map.Entry) it.previous();
            revMap.put(entry.getKey(), entry.getValue());
        }
        return revMap;
    }

    // Helper to convert chunk coords into a single key
    private static long chunkKey(Chunk chunk)
    {
        // z is masked to its low 32 bits so a negative z does not sign-extend over x; for example,
        // x=1 and z=-1 give 0x00000001FFFFFFFF.
        return ((long) chunk.getX() << 32) | (chunk.getZ() & 0xFFFFFFFFL);
    }

    /**
     * The counters by chunk key; a world is limited while one of its chunks has a peak above the
     * warning threshold that was not reported yet.
     */
    static class ChunkCounters extends ConcurrentHashMap
    {
        /**
         * Scans every counter on each call and matches by world name, so the cost grows with the
         * number of tracked chunks.
         */
        public boolean isLimited(World world)
        {
            for (Object counter : values())
                if (((ChunkUpdateCounter) counter).getWorldName().equals(world.getName()) && ((ChunkUpdateCounter) counter).getMaxCount() > warningThreshold)
                    return true;
            return false;
        }
    }
}
