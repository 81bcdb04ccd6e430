// Stand-in for the Paper API: a scheduled task.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
    boolean isCancelled();
}
