/*
 * Writes the plug-in's informational console lines through the logger of a plug-in held in a
 * static field. init must run before any other method, since each one dereferences that field.
 * Only the completion summary checks the maintenance-logs setting; progress lines are always
 * written.
 */
package ft.keraune.funtalismans.utils;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.manager.TalismanManager.BulkUpdateReport;

/**
 * Console lines of the plug-in's integrations and maintenance work. Set up in onEnable.
 */
public final class ConsoleLog {

    private static FunTalismans plugin;

    private ConsoleLog() {
    }

    public static void init(FunTalismans instance) {
        plugin = instance;
    }

    public static void worldGuardInitialized() {
        plugin.getLogger().info("WorldGuard integration initialized: region rules and custom flags are active.");
    }

    public static void reloadWorldGuard() {
        plugin.getLogger().info("WorldGuard integration reloaded.");
    }

    /**
     * Logged only when console.maintenance-logs is on.
     */
    public static void liveUpdateCompleted(BulkUpdateReport report) {
        if (!plugin.getConfigManager().isMaintenanceConsoleLogsEnabled()) {
            return;
        }
        // Example: reason reload, not cancelled, 120 ms, 5 players with 2 changed, 1 world, 40
        // chunks, 300 entities and 12 containers log "Talisman update 'reload' completed in 120
        // ms: 5 players (2 changed), 1 worlds, 40 chunks, 300 entities, 12 containers."
        plugin.getLogger().info("Talisman update '" + report.reason() + "' " + (report.cancelled() ? "cancelled" : "completed")
                + " in " + report.durationMillis() + " ms: " + report.playersScanned() + " players ("
                + report.playersChanged() + " changed), " + report.worldsScanned() + " worlds, "
                + report.chunksScanned() + " chunks, " + report.entitiesScanned() + " entities, "
                + report.containersScanned() + " containers.");
    }

    public static void liveUpdateProgress(String reason, int players, int chunks, int entities, int containers) {
        plugin.getLogger().info("Talisman update '" + reason + "' in progress: " + players + " players, "
                + chunks + " chunks, " + entities + " entities, " + containers + " containers so far.");
    }
}
