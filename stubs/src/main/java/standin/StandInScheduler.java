// Stand-in for the server's scheduler: a 50 ms tick on the main thread, asynchronous tasks on a pool.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {

    private static final class Task implements BukkitTask {
        private final Runnable runnable;
        private final boolean async;
        private final long period;
        private long nextTick;

        private Task(Runnable runnable, boolean async, long firstTick, long period) {
            this.runnable = runnable;
            this.async = async;
            this.period = period;
            this.nextTick = firstTick;
        }
    }

    private final Queue<Task> scheduled = new ConcurrentLinkedQueue<>();
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService asyncPool = Executors.newCachedThreadPool();
    private volatile long currentTick;

    /**
     * The delay counts from the tick under way: a task scheduled with delay 0 or 1 runs on the
     * next tick, since no task starts before the server has started ticking.
     */
    private BukkitTask schedule(Runnable runnable, boolean async, long delay, long period) {
        Task task = new Task(runnable, async, currentTick + Math.max(1, delay), period);
        scheduled.add(task);
        return task;
    }

    /**
     * One tick, run on the main thread: due synchronous tasks run here, due asynchronous ones are
     * handed to the pool, and repeating tasks are put back for their next run.
     */
    void tick() {
        long tick = ++currentTick;
        for (Task task; (task = scheduled.poll()) != null; ) {
            tasks.add(task);
        }
        for (Task task : List.copyOf(tasks)) {
            if (task.nextTick > tick) {
                continue;
            }
            if (task.async) {
                asyncPool.execute(() -> run(task.runnable));
            } else {
                run(task.runnable);
            }
            // A period of 0 runs only once here, whereas Bukkit treats it as 1 and repeats every
            // tick.
            if (task.period > 0) {
                task.nextTick = tick + task.period;
            } else {
                tasks.remove(task);
            }
        }
    }

    private static void run(Runnable runnable) {
        try {
            runnable.run();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    void shutdown() {
        asyncPool.shutdownNow();
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(task, false, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(task, false, delay, 0);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(task, true, 0, 0);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, true, delay, period);
    }
}
