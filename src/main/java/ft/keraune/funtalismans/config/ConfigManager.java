/*
 * Reads settings from "config.conf" through the plugin's config handler and caches them in fields,
 * so other code reads them through getters without touching the config again. load runs once from
 * the constructor and again on each reload, and it overwrites every field each time. The many
 * throttling limits are built together as one immutable record and published with a single
 * volatile write, so a reader on another thread sees either the whole old set or the whole new
 * set. Every value passes through a lenient reader that returns a fallback when the config is
 * null, the path is absent or the read throws, and the numeric readers also clamp the result to a
 * floor.
 */
package ft.keraune.funtalismans.config;

import com.typesafe.config.Config;

import ft.keraune.funtalismans.FunTalismans;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataType;

public final class ConfigManager {

    /**
     * Supplies both the config handler read in load and the namespace for the persistent-data key.
     */
    private final FunTalismans plugin;

    /**
     * These four plain fields are written one at a time by load, unlike performanceSettings, so
     * they are not swapped as a group.
     */
    private String prefix;
    private boolean maintenanceConsoleLogsEnabled;
    private int maxGiveAmount;
    private NamespacedKey talismansKey;
    /**
     * Starts with the values from(null) produces, so the performance getters never see null. Each
     * load replaces it with a whole new record object.
     */
    private volatile PerformanceSettings performanceSettings = PerformanceSettings.defaults();

    public ConfigManager(FunTalismans plugin) {
        this.plugin = plugin;
        // Loading in the constructor means every getter returns configured values as soon as the
        // object exists.
        load();
    }

    public void load() {
        // The helpers below accept a null Config, and in that case every field takes its fallback.
        Config config = plugin.getConfigHandler().getConfig("config.conf");

        this.prefix = getString(config, "plugin.prefix", "");
        this.maintenanceConsoleLogsEnabled = getBoolean(config, "console.maintenance-logs", false);
        // Values below 1 are raised to 1, so 0 or -5 both give 1. A missing or unreadable value
        // gives 256.
        this.maxGiveAmount = getPositiveInt(config, "commands.give.max-amount", 256);
        // The key is rebuilt on each load, but always from the same plugin and the name
        // "talisman_id", so it stays equal across reloads.
        this.talismansKey = new NamespacedKey(plugin, "talisman_id");
        // Assigned last in a single write, so the performance getters switch to the new limits all
        // at once.
        this.performanceSettings = PerformanceSettings.from(config);
    }

    /**
     * Does exactly what load does; every field is re-read and replaced.
     */
    public void reload() {
        load();
    }

    public String getPrefix() {
        return prefix;
    }

    public boolean isMaintenanceConsoleLogsEnabled() {
        return maintenanceConsoleLogsEnabled;
    }

    public int getMaxGiveAmount() {
        return maxGiveAmount;
    }

    public NamespacedKey talismansKey() {
        return talismansKey;
    }

    /**
     * Always returns the library's built-in string type, whatever the config holds.
     */
    public PersistentDataType<String, String> stringType() {
        return PersistentDataType.STRING;
    }

    /**
     * Each performance getter reads the volatile record afresh. Two successive getter calls can
     * therefore straddle a reload and return values from different sets.
     */
    public int getPassiveRefreshesPerTick() {
        return performanceSettings.passiveRefreshesPerTick();
    }

    public int getPassiveHeartbeatIntervalTicks() {
        return performanceSettings.passiveHeartbeatIntervalTicks();
    }

    public int getPassiveMovementRefreshIntervalTicks() {
        return performanceSettings.passiveMovementRefreshIntervalTicks();
    }

    public int getInventoryRefreshesPerTick() {
        return performanceSettings.inventoryRefreshesPerTick();
    }

    public int getCursorRefreshesPerTick() {
        return performanceSettings.cursorRefreshesPerTick();
    }

    public int getCursorRefreshStableTicks() {
        return performanceSettings.cursorRefreshStableTicks();
    }

    public int getOpenContainerSlotsPerTick() {
        return performanceSettings.openContainerSlotsPerTick();
    }

    public int getOpenContainerQueueLimit() {
        return performanceSettings.openContainerQueueLimit();
    }

    public int getBulkUpdatePlayersPerTick() {
        return performanceSettings.bulkUpdatePlayersPerTick();
    }

    public int getBulkUpdateEntitiesPerTick() {
        return performanceSettings.bulkUpdateEntitiesPerTick();
    }

    public int getBulkUpdateContainersPerTick() {
        return performanceSettings.bulkUpdateContainersPerTick();
    }

    public int getBulkUpdateChunksPerTick() {
        return performanceSettings.bulkUpdateChunksPerTick();
    }

    public int getPriorityPlayerSlotsPerTick() {
        return performanceSettings.priorityPlayerSlotsPerTick();
    }

    /**
     * Never below 0.1 milliseconds, because of the floor in getPositiveDouble.
     */
    public double getBulkUpdateMaxTimePerTickMillis() {
        return performanceSettings.bulkUpdateMaxTimePerTickMillis();
    }

    public int getPriorityItemEntityUpdatesPerTick() {
        return performanceSettings.priorityItemEntityUpdatesPerTick();
    }

    public int getPriorityItemFrameUpdatesPerTick() {
        return performanceSettings.priorityItemFrameUpdatesPerTick();
    }

    public int getPriorityFrameSearchChunksPerTick() {
        return performanceSettings.priorityFrameSearchChunksPerTick();
    }

    public int getPriorityFrameSearchCandidatesPerTick() {
        return performanceSettings.priorityFrameSearchCandidatesPerTick();
    }

    /**
     * Can be 0, since the radius settings use the non-negative reader rather than the positive
     * one.
     */
    public int getPriorityFrameSearchRadiusChunks() {
        return performanceSettings.priorityFrameSearchRadiusChunks();
    }

    public int getPriorityFrameSearchMaxQueuedChunks() {
        return performanceSettings.priorityFrameSearchMaxQueuedChunks();
    }

    public int getPriorityItemSearchChunksPerTick() {
        return performanceSettings.priorityItemSearchChunksPerTick();
    }

    public int getPriorityItemSearchCandidatesPerTick() {
        return performanceSettings.priorityItemSearchCandidatesPerTick();
    }

    public int getPriorityItemSearchRadiusChunks() {
        return performanceSettings.priorityItemSearchRadiusChunks();
    }

    public int getPriorityItemSearchMaxQueuedChunks() {
        return performanceSettings.priorityItemSearchMaxQueuedChunks();
    }

    public int getPriorityImmediateNearbyItemEntities() {
        return performanceSettings.priorityImmediateNearbyItemEntities();
    }

    public int getPriorityImmediateNearbyItemCandidates() {
        return performanceSettings.priorityImmediateNearbyItemCandidates();
    }

    public boolean isBulkUpdateProgressLogEnabled() {
        return performanceSettings.bulkUpdateProgressLogEnabled();
    }

    public int getBulkUpdateProgressIntervalTicks() {
        return performanceSettings.bulkUpdateProgressIntervalTicks();
    }

    /**
     * Returns the fallback when the config is null, the path is missing or the read throws. A
     * value that is present is returned as read, with no trimming or check for emptiness.
     */
    private static String getString(Config config, String path, String fallback) {
        try {
            return config != null && config.hasPath(path) ? config.getString(path) : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Same rules as getString: a null config, a missing path or a failed read all give the
     * fallback.
     */
    private static boolean getBoolean(Config config, String path, boolean fallback) {
        try {
            return config != null && config.hasPath(path) ? config.getBoolean(path) : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static int getPositiveInt(Config config, String path, int fallback) {
        return getAtLeastInt(config, path, fallback, 1);
    }

    /**
     * Both the configured value and the fallback are clamped to minimum, so even a low fallback
     * cannot slip through. With minimum 20, a configured 5 gives 20. A missing key with fallback
     * 80 gives 80. A value that cannot be read as an int lands in the catch and then falls through
     * to the clamped fallback.
     */
    private static int getAtLeastInt(Config config, String path, int fallback, int minimum) {
        try {
            if (config != null && config.hasPath(path)) {
                return Math.max(minimum, config.getInt(path));
            }
        } catch (Exception ignored) {
        }

        return Math.max(minimum, fallback);
    }

    /**
     * Unlike getAtLeastInt, the fallback is returned without clamping. Configured values below 0
     * become 0, so -3 gives 0, while 0 and larger values pass through unchanged.
     */
    private static int getNonNegativeInt(Config config, String path, int fallback) {
        try {
            if (config == null || !config.hasPath(path)) {
                return fallback;
            }
            return Math.max(0, config.getInt(path));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * The 0.1 floor applies to both the configured value and the fallback. A configured 0 or -1
     * becomes 0.1, and a missing key with fallback 1.5 gives 1.5.
     */
    private static double getPositiveDouble(Config config, String path, double fallback) {
        try {
            if (config != null && config.hasPath(path)) {
                return Math.max(0.1D, config.getDouble(path));
            }
        } catch (Exception ignored) {
        }

        return Math.max(0.1D, fallback);
    }

    /**
     * Immutable snapshot of every throttling limit. The canonical constructor is positional and
     * nearly all components are ints, so the argument order in from must match this component
     * order exactly. If two arguments were swapped, it would still compile but assign the wrong
     * limits.
     */
    private record PerformanceSettings(int passiveRefreshesPerTick,
                                       int passiveHeartbeatIntervalTicks,
                                       int passiveMovementRefreshIntervalTicks,
                                       int inventoryRefreshesPerTick,
                                       int cursorRefreshesPerTick,
                                       int cursorRefreshStableTicks,
                                       int openContainerSlotsPerTick,
                                       int openContainerQueueLimit,
                                       int bulkUpdatePlayersPerTick,
                                       int bulkUpdateEntitiesPerTick,
                                       int bulkUpdateContainersPerTick,
                                       int bulkUpdateChunksPerTick,
                                       int priorityPlayerSlotsPerTick,
                                       double bulkUpdateMaxTimePerTickMillis,
                                       int priorityItemEntityUpdatesPerTick,
                                       int priorityItemFrameUpdatesPerTick,
                                       int priorityFrameSearchChunksPerTick,
                                       int priorityFrameSearchCandidatesPerTick,
                                       int priorityFrameSearchRadiusChunks,
                                       int priorityFrameSearchMaxQueuedChunks,
                                       int priorityItemSearchChunksPerTick,
                                       int priorityItemSearchCandidatesPerTick,
                                       int priorityItemSearchRadiusChunks,
                                       int priorityItemSearchMaxQueuedChunks,
                                       int priorityImmediateNearbyItemEntities,
                                       int priorityImmediateNearbyItemCandidates,
                                       boolean bulkUpdateProgressLogEnabled,
                                       int bulkUpdateProgressIntervalTicks) {

        // Equivalent to reading a missing config: every component takes its own fallback, clamped
        // by the same reader that handles the configured value.
        private static PerformanceSettings defaults() {
            return from(null);
        }

        private static PerformanceSettings from(Config config) {
            // Read inline rather than through getBoolean, with the same outcome. It stays false
            // when the config is null, the key is absent or the read throws.
            boolean progressLogEnabled = false;
            try {
                if (config != null && config.hasPath("performance.talisman-update.progress-log-enabled")) {
                    progressLogEnabled = config.getBoolean("performance.talisman-update.progress-log-enabled");
                }
            } catch (Exception ignored) {
            }

            // Each argument pairs a key with a fallback and a floor. The heartbeat interval has a
            // floor of 20, so a configured 10 becomes 20, and the cursor stable ticks have a floor
            // of 2. The two search-radius keys use getNonNegativeInt, so 0 is allowed there.
            return new PerformanceSettings(
                    getPositiveInt(config, "performance.passiveEffects.max-refreshes-per-tick", 6),
                    getAtLeastInt(config, "performance.passiveEffects.heartbeat-interval-ticks", 80, 20),
                    getAtLeastInt(config, "performance.passiveEffects.movement-refresh-min-interval-ticks", 5, 1),
                    getPositiveInt(config, "performance.talisman-update.max-inventory-refreshes-per-tick", 8),
                    getPositiveInt(config, "performance.talisman-update.max-cursor-refreshes-per-tick", 32),
                    getAtLeastInt(config, "performance.talisman-update.cursor-refresh-stable-ticks", 3, 2),
                    getPositiveInt(config, "performance.talisman-update.max-open-container-slots-per-tick", 216),
                    getPositiveInt(config, "performance.talisman-update.max-open-container-refresh-queue", 512),
                    getPositiveInt(config, "performance.talisman-update.max-players-per-tick", 4),
                    getPositiveInt(config, "performance.talisman-update.max-entities-per-tick", 16),
                    getPositiveInt(config, "performance.talisman-update.max-containers-per-tick", 8),
                    getPositiveInt(config, "performance.talisman-update.max-chunks-per-tick", 4),
                    getPositiveInt(config, "performance.talisman-update.max-priority-player-slots-per-tick", 96),
                    getPositiveDouble(config, "performance.talisman-update.max-update-time-per-tick-ms", 1.5D),
                    getPositiveInt(config, "performance.talisman-update.max-priority-item-entities-per-tick", 16),
                    getPositiveInt(config, "performance.talisman-update.max-priority-item-frames-per-tick", 24),
                    getPositiveInt(config, "performance.talisman-update.max-priority-frame-search-chunks-per-tick", 6),
                    getPositiveInt(config, "performance.talisman-update.max-priority-frame-candidates-per-tick", 48),
                    getNonNegativeInt(config, "performance.talisman-update.priority-frame-search-radius-chunks", 2),
                    getPositiveInt(config, "performance.talisman-update.max-priority-frame-search-queued-chunks", 512),
                    getPositiveInt(config, "performance.talisman-update.max-priority-search-chunks-per-tick", 1),
                    getPositiveInt(config, "performance.talisman-update.max-priority-item-candidates-per-tick", 48),
                    getNonNegativeInt(config, "performance.talisman-update.priority-nearby-search-radius-chunks", 2),
                    getPositiveInt(config, "performance.talisman-update.max-priority-search-queued-chunks", 128),
                    getPositiveInt(config, "performance.talisman-update.max-immediate-nearby-item-entities", 12),
                    getPositiveInt(config, "performance.talisman-update.max-immediate-nearby-item-candidates", 48),
                    progressLogEnabled,
                    getPositiveInt(config, "performance.talisman-update.progress-log-interval-ticks", 100)
            );
        }
    }
}
