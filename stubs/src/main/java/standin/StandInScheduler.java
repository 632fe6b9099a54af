// The stand-in server's scheduler: sync tasks run on the tick thread, async tasks on a thread pool
// (each tick waits for the async runs it started, so a tick's work is done when it returns).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInScheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Async task");
        t.setDaemon(true);
        return t;
    });
    private volatile long currentTick;
    private int nextId = 1;

    public long getCurrentTick() {
        return currentTick;
    }

    void tick() {
        currentTick++;
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            for (Task t : tasks) if (!t.cancelled && t.nextRun <= currentTick) due.add(t);
        }
        List<Future<?>> running = new ArrayList<>();
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.period > 0) t.nextRun = currentTick + t.period;
            else t.cancelled = true;
            if (t.async) running.add(async.submit(t::runSafely));
            else t.runSafely();
        }
        // Each tick blocks here for up to 10 seconds per async run it started, unlike
        // CraftBukkit's scheduler, whose main thread does not wait for async tasks. A timeout is
        // only printed, and that run keeps going.
        for (Future<?> f : running) {
            try {
                f.get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        synchronized (this) {
            tasks.removeIf(t -> t.cancelled);
        }
    }

    void shutdown() {
        async.shutdownNow();
    }

    private synchronized BukkitTask add(Plugin plugin, Runnable r, long delay, long period, boolean isAsync) {
        Task t = new Task(nextId++, plugin, r, currentTick + Math.max(1, delay), period, isAsync);
        tasks.add(t);
        return t;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, 1, -1, false);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, delay, -1, false);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period becomes 1 here, so the task repeats every tick, whereas CraftBukkit's
        // scheduler treats a negative period as a task that runs once.
        return add(plugin, task, delay, Math.max(1, period), false);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return add(plugin, task, 1, -1, true);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, delay, -1, true);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, Math.max(1, period), true);
    }

    @Override
    public synchronized void cancelTask(int taskId) {
        for (Task t : tasks) if (t.id == taskId) t.cancelled = true;
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        for (Task t : tasks) if (t.plugin == plugin) t.cancelled = true;
    }

    private static final class Task implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        final boolean async;
        volatile long nextRun;
        volatile boolean cancelled;

        Task(int id, Plugin plugin, Runnable runnable, long nextRun, long period, boolean async) {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
            this.async = async;
        }

        void runSafely() {
            try {
                runnable.run();
            } catch (Throwable e) {
                System.err.println("Task #" + id + " for " + plugin.getName() + " generated an exception");
                e.printStackTrace();
            }
        }

        public int getTaskId() {
            return id;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }
}
