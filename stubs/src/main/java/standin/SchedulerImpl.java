// Stand-in for the Paper server: a tick-driven scheduler, no threads.
package standin;

import java.util.*;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.*;

public final class SchedulerImpl implements BukkitScheduler {
    private final ServerImpl server;
    private final List<Task> tasks = new ArrayList<>();
    private long now;

    SchedulerImpl(ServerImpl server) { this.server = server; }

    private final class Task implements BukkitTask {
        final Plugin owner;
        final Runnable body;
        final long period;
        long next;
        boolean cancelled;

        Task(Plugin owner, Runnable body, long delay, long period) {
            this.owner = owner;
            this.body = body;
            this.period = period;
            next = now + Math.max(1, delay);
        }

        public void cancel() { cancelled = true; }
        public boolean isCancelled() { return cancelled; }
    }

    private BukkitTask add(Plugin plugin, Runnable body, long delay, long period) {
        Task t = new Task(plugin, body, delay, period);
        tasks.add(t);
        return t;
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, 0); }
    /**
     * A negative period repeats every tick here, whereas Bukkit treats it as no repeat and runs
     * the task once.
     */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, Math.max(1, period)); }

    public void cancelTasks(Plugin plugin) {
        for (Task t : tasks) if (t.owner == plugin) t.cancelled = true;
        tasks.removeIf(t -> t.cancelled);
    }

    /** The tasks of a plug-in that are still waiting to run (for tests). */
    public int pending(Plugin plugin) {
        return (int) tasks.stream().filter(t -> t.owner == plugin && !t.cancelled).count();
    }

    /** One server tick: runs every task that is due, in the order they were scheduled. */
    void tick() {
        now++;
        for (Task t : new ArrayList<>(tasks)) {
            if (t.cancelled || t.next > now) continue;
            try {
                t.body.run();
            } catch (Throwable e) {
                server.print("WARN Task of " + t.owner.getName() + " generated an exception: " + e);
                e.printStackTrace();
            }
            if (t.period > 0) t.next = now + t.period;
            else tasks.remove(t);
        }
        tasks.removeIf(t -> t.cancelled);
    }
}
