/*
 * Keeps the loaded talisman definitions, a built item template for each, and two SHA-256
 * fingerprints per definition: one for item looks and one for behavior. Every rebuilt item stores
 * its definition fingerprint in its PDC. Any stack whose stored value is missing or differs is
 * rebuilt from the template, keeping only its amount, damage, contents and foreign PDC keys. After
 * a reload, a per-tick realtime job and a separate per-tick priority queue (for ground items and
 * item frames near players) walk the loaded world under count budgets and a time deadline. They
 * share the rebuild path of updateItemDeepSafely, which also recurses into bundles and container
 * items.
 */
package ft.keraune.funtalismans.manager;

import com.destroystokyo.paper.loottable.LootableInventory;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigRenderOptions;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.api.Talisman;
import ft.keraune.funtalismans.api.TalismanAttribute;
import ft.keraune.funtalismans.api.TalismanEffect;
import ft.keraune.funtalismans.api.TalismanEnchantment;
import ft.keraune.funtalismans.api.TalismanRarity;
import ft.keraune.funtalismans.data.TalismanLoader;
import ft.keraune.funtalismans.items.SkullUtil;
import ft.keraune.funtalismans.items.TalismanItemBuilder;
import ft.keraune.funtalismans.utils.ConsoleLog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Not thread-safe: every map, queue and cursor here is plain mutable state read and written from
 * scheduler tasks and callers on the server thread, so all calls are expected to come from that
 * thread.
 */
public class TalismanManager {
    /**
     * Nesting limit for the deep update. The top-level stack is at depth 0, a shulker's contents
     * at 1, a bundle inside that shulker at 2. At depth 8 the stack itself is still rebuilt, but
     * its contents are left untouched.
     */
    private static final int MAX_DEEP_ITEM_UPDATE_DEPTH = 8;

    /**
     * Maps ids that older items may carry to ids defined now. Keys are lower case because
     * getTalisman lowercases before looking up. It is consulted only when the id is not itself
     * defined, and several keys may point to the same current id.
     */
    private static final Map<String, String> LEGACY_TALISMAN_ID_ALIASES = Map.ofEntries(
            Map.entry("tali_darkness", "tal-mraka"),
            Map.entry("tali_demonic", "tal-demona"),
            Map.entry("tali_vortex", "tal-vihrya"),
            Map.entry("tali_discord", "tal-razdora"),
            Map.entry("tali_tyrant", "tal-tirana"),
            Map.entry("tali_fury", "tal-yarosti"),
            Map.entry("tali_crusher", "tal-krush"),
            Map.entry("tali_punisher", "tal-karatelya"),
            Map.entry("esferaicaro", "sphere-ikara"),
            Map.entry("esferaeride", "sphere-erida"),
            Map.entry("esferahidra", "sphere-gidra"),
            Map.entry("esferasatiro", "sphere-satira"),
            Map.entry("esferabestial", "sphere-bestia"),
            Map.entry("esferaares", "sphere-aresa"),
            Map.entry("esferacaos", "sphere-haosa"),
            Map.entry("мрака", "tal-mraka"),
            Map.entry("демона", "tal-demona"),
            Map.entry("вихря", "tal-vihrya"),
            Map.entry("раздора", "tal-razdora"),
            Map.entry("тирана", "tal-tirana"),
            Map.entry("ярости", "tal-yarosti"),
            Map.entry("крушителя", "tal-krush"),
            Map.entry("карателя", "tal-karatelya"),
            Map.entry("картателя", "tal-karatelya"),
            Map.entry("икара", "sphere-ikara"),
            Map.entry("эрида", "sphere-erida"),
            Map.entry("гидры", "sphere-gidra"),
            Map.entry("сатира", "sphere-satira"),
            Map.entry("бестии", "sphere-bestia"),
            Map.entry("\u0430\u0440\u0435\u0441\u0430", "sphere-aresa"),
            Map.entry("хаоса", "sphere-haosa")
    );

    private final FunTalismans plugin;
    /**
     * Keyed by lower-cased id once loadTalismans has run. The whole map object is replaced on each
     * load, so views handed out earlier keep the old definitions.
     */
    private Map<String, Talisman> talismans = new HashMap<>();
    /**
     * Immutable snapshot of the keys of talismans, rebuilt on every load, in HashMap iteration
     * order.
     */
    private List<String> talismanIds = List.of();
    /**
     * Built template per lower-cased id. Rebuilt items are clones of these, so an entry must never
     * be handed out or mutated directly.
     */
    private final Map<String, ItemStack> talismanItemCache = new HashMap<>();
    /**
     * Definition fingerprint per lower-cased id. This is the value written into item PDCs and
     * compared by needsUpdate.
     */
    private final Map<String, String> talismanDefinitionHashes = new HashMap<>();
    /**
     * Behavior fingerprint per lower-cased id. It is only used to compute the reload diff and is
     * never stored on items.
     */
    private final Map<String, String> talismanBehaviorHashes = new HashMap<>();
    /**
     * Result of the most recent reloadDefinitions. queueReloadMaintenance reads it, so the two
     * calls must happen in that order.
     */
    private ReloadDiff lastReloadDiff = ReloadDiff.initial();
    /**
     * When true, the next template lookup rebuilds the whole cache first. refreshTalismanCache
     * clears the flag.
     */
    private boolean cacheNeedsRefresh = true;
    
    // Session management for bulk updates
    private UpdateSession currentUpdateSession = null;

    // Shared realtime updater
    private BukkitTask realtimeUpdateTask;
    /**
     * The job the realtime task is driving. It is set and cleared together with
     * realtimeUpdateTask, and stays null while no maintenance runs.
     */
    private BulkUpdateJob realtimeUpdateJob;

    // Priority queues for item-entity and item-frame updates.
    private BukkitTask priorityItemEntityUpdateTask;
    /**
     * Each deque is paired with a set of the keys it holds. A key is added to the set on enqueue
     * and removed on dequeue, so an entity or chunk is queued at most once at a time but may be
     * queued again later.
     */
    private final Deque<PriorityEntityUpdate> queuedPriorityItemEntityUpdates = new ArrayDeque<>();
    private final Set<UUID> queuedPriorityItemEntityIds = new HashSet<>();
    private final Deque<PriorityItemSearchWork> queuedPriorityItemSearches = new ArrayDeque<>();
    private final Set<ChunkRef> queuedPriorityItemSearchReferences = new HashSet<>();
    private final Deque<PriorityFrameUpdate> queuedPriorityItemFrameUpdates = new ArrayDeque<>();
    private final Set<UUID> queuedPriorityItemFrameIds = new HashSet<>();
    private final Deque<PriorityItemFrameSearchWork> queuedPriorityItemFrameSearches = new ArrayDeque<>();
    private final Set<ChunkRef> queuedPriorityItemFrameSearchReferences = new HashSet<>();
    
    // Reload version tracking
    private final AtomicInteger currentReloadVersion = new AtomicInteger(0);

    /**
     * Written into every definition fingerprint first. Raising it changes all fingerprints, which
     * makes every existing talisman item count as stale.
     */
    private static final int ITEM_STACK_FORMAT_VERSION = 2;
    /**
     * Stores the reload counter on rebuilt items. needsUpdate does not compare it; only the
     * definition hash decides whether a rebuild happens.
     */
    private final NamespacedKey reloadVersionKey;
    /**
     * PDC key holding the definition fingerprint the item was built from.
     */
    private final NamespacedKey definitionHashKey;

    /**
     * Both keys are created in the plugin's namespace, so rebuildTalismanItem's namespace filter
     * strips their old values and then stamps fresh ones.
     */
    public TalismanManager(FunTalismans plugin) {
        this.plugin = plugin;
        this.reloadVersionKey = new NamespacedKey(plugin, "talisman_reload_version");
        this.definitionHashKey = new NamespacedKey(plugin, "talisman_definition_hash");
    }

    
    /**
     * Session для массового обновления - отслеживает текущую сессию обновления
     */
    public static class UpdateSession {
        /**
         * Static counter shared across all sessions, so ids are unique for the life of the class
         * and start at 1.
         */
        private static final AtomicInteger sessionCounter = new AtomicInteger(0);
        private final int id;
        private final long startTime;
        /**
         * Starts true and only ever goes to false. A closed session is never reopened; a new one
         * is created instead.
         */
        private boolean active = true;

        public UpdateSession() {
            this.id = sessionCounter.incrementAndGet();
            this.startTime = System.currentTimeMillis();
        }

        public boolean isActive() {
            return active;
        }

        public void close() {
            this.active = false;
        }
        
        public int getId() {
            return id;
        }
        
        public long getStartTime() {
            return startTime;
        }
    }

    /**
     * Result handed to the completion callback and the console log. playersChanged counts distinct
     * players whose stacks were rewritten, from either the fast lane or the full pass.
     */
    public record BulkUpdateReport(
            String reason,
            int worldsScanned,
            int chunksScanned,
            int playersScanned,
            int playersChanged,
            int entitiesScanned,
            int containersScanned,
            long durationMillis,
            boolean cancelled
    ) {
    }

    /**
     * Sets of lower-cased ids describing what one reload changed. unchangedDefinitions counts ids
     * whose item and behavior fingerprints both stayed the same.
     */
    public record ReloadDiff(
            Set<String> itemChangedIds,
            Set<String> behaviorChangedIds,
            Set<String> addedIds,
            Set<String> removedIds,
            int unchangedDefinitions
    ) {
        /**
         * Copies into immutable sets, so callers cannot change a stored diff. Set.copyOf rejects
         * null sets and null elements.
         */
        public ReloadDiff {
            itemChangedIds = Set.copyOf(itemChangedIds);
            behaviorChangedIds = Set.copyOf(behaviorChangedIds);
            addedIds = Set.copyOf(addedIds);
            removedIds = Set.copyOf(removedIds);
        }

        /**
         * Empty diff used before the first reload. With it, queueReloadMaintenance starts only the
         * ground-item pass.
         */
        private static ReloadDiff initial() {
            return new ReloadDiff(Set.of(), Set.of(), Set.of(), Set.of(), 0);
        }

        /**
         * Added ids are placed in itemChangedIds by calculateReloadDiff, so a newly defined
         * talisman alone also makes this true.
         */
        public boolean hasItemChanges() {
            return !itemChangedIds.isEmpty();
        }

        /**
         * Removed ids count here even though no item can be rebuilt for them.
         */
        public boolean hasBehaviorChanges() {
            return !behaviorChangedIds.isEmpty()
                    || !addedIds.isEmpty()
                    || !removedIds.isEmpty();
        }
    }

    /**
     * Проверяет, находится ли система в фазе массового обновления
     */
    public boolean isInBulkUpdate() {
        // A session counts only while it is open. A closed session left referenced reads as not in
        // bulk update.
        return currentUpdateSession != null && currentUpdateSession.isActive();
    }

    /**
     * Начать новую сессию массового обновления
     */
    public UpdateSession startBulkUpdate() {
        // Закрываем предыдущую сессию, если она есть
        if (currentUpdateSession != null && currentUpdateSession.isActive()) {
            currentUpdateSession.close();
        }
        
        currentUpdateSession = new UpdateSession();
        return currentUpdateSession;
    }

    /**
     * Завершить сессию массового обновления
     */
    public void finishBulkUpdate() {
        // Clears the current session whether or not it is still active.
        if (currentUpdateSession != null) {
            currentUpdateSession.close();
            currentUpdateSession = null;
        }
    }

    /**
     * Получить текущую версию перезагрузки
     */
    public int getCurrentReloadVersion() {
        return currentReloadVersion.get();
    }

    /**
     * Получить NamespacedKey для версии перезагрузки
     */
    public NamespacedKey getReloadVersionKey() {
        return reloadVersionKey;
    }

    /**
     * Загружает все талисманы из конфигурации
     */
    public void loadTalismans() {
        var loader = new TalismanLoader(plugin);
        this.talismans = loader.load();
        Map<String, Talisman> normalized = new HashMap<>();
        for (Map.Entry<String, Talisman> entry : talismans.entrySet()) {
            normalized.put(entry.getKey().toLowerCase(Locale.ROOT), entry.getValue());
        }
        talismans = normalized;
        talismanIds = List.copyOf(normalized.keySet());
        cacheNeedsRefresh = true;
        refreshTalismanCache();
    }

    /**
     * Queues a dropped talisman for a priority update on a later tick.
     */
    public void queuePriorityItemEntityUpdate(Item itemEntity) {
        queuePriorityItemEntityUpdate(itemEntity, null);
    }

    /**
     * The talisman check uses the stack as it is now. targetIds null means any talisman; an empty
     * set means none.
     */
    private void queuePriorityItemEntityUpdate(Item itemEntity, Set<String> targetIds) {
        if (itemEntity == null || itemEntity.isDead()) return;
        Talisman talisman = getFromItem(itemEntity.getItemStack());
        if (talisman == null || !matchesTarget(talisman, targetIds)) return;
        queuePriorityItemEntityId(itemEntity.getUniqueId(), targetIds);
    }

    private void queuePriorityItemEntityId(UUID entityId) {
        queuePriorityItemEntityId(entityId, null);
    }

    /**
     * Set.add returns false for an id that is already queued. In that case the first request and
     * its target ids are kept, and this later one is dropped.
     */
    private void queuePriorityItemEntityId(UUID entityId, Set<String> targetIds) {
        if (entityId == null || !queuedPriorityItemEntityIds.add(entityId)) return;
        queuedPriorityItemEntityUpdates.addLast(new PriorityEntityUpdate(entityId, normalizedTargetIds(targetIds)));
        ensurePriorityItemEntityUpdateTask();
    }

    /**
     * Same dedupe as for ground items, but on the frame queue. Both queues are drained by the same
     * shared task.
     */
    private void queuePriorityItemFrameId(UUID entityId, Set<String> targetIds) {
        if (entityId == null || !queuedPriorityItemFrameIds.add(entityId)) return;
        queuedPriorityItemFrameUpdates.addLast(new PriorityFrameUpdate(entityId, normalizedTargetIds(targetIds)));
        ensurePriorityItemEntityUpdateTask();
    }

    /**
     * Add already-loaded nearby ground items to the smart priority update queue.
     */
    public void queueNearbyDroppedTalismansForPriorityUpdate() {
        queueNearbyDroppedTalismansForPriorityUpdate(null);
    }

    /**
     * Walks square rings of loaded chunks around each player: ring d holds the chunks whose larger
     * axis offset equals d. Radius 1 gives 1 chunk at d=0 and then 8 at d=1. Each player is
     * finished out to the full radius before the next player starts. Unloaded chunks are skipped,
     * never loaded.
     */
    private void queueNearbyDroppedTalismansForPriorityUpdate(Set<String> targetIds) {
        Set<String> normalizedTargets = normalizedTargetIds(targetIds);
        int radius = plugin.getConfigManager().getPriorityItemSearchRadiusChunks();
        int maxQueued = plugin.getConfigManager().getPriorityItemSearchMaxQueuedChunks();
        if (maxQueued <= 0) return;

        for (Player player : Bukkit.getOnlinePlayers()) {
            World world = player.getWorld();
            Chunk playerChunk = player.getLocation().getChunk();
            int centerX = playerChunk.getX();
            int centerZ = playerChunk.getZ();
            for (int distance = 0; distance <= radius; distance++) {
                for (int offsetX = -distance; offsetX <= distance; offsetX++) {
                    for (int offsetZ = -distance; offsetZ <= distance; offsetZ++) {
                        if (Math.max(Math.abs(offsetX), Math.abs(offsetZ)) != distance) continue;
                        int x = centerX + offsetX;
                        int z = centerZ + offsetZ;
                        if (!world.isChunkLoaded(x, z)) continue;
                        ChunkRef ref = new ChunkRef(world.getUID(), x, z);
                        // Skips chunks already waiting in the queue, whether queued for another
                        // player or by an earlier call.
                        if (!queuedPriorityItemSearchReferences.add(ref)) continue;
                        // The queue is full. The reference just added is taken back out so the set
                        // stays in step with the deque, and the remaining players are not visited
                        // in this call.
                        if (queuedPriorityItemSearches.size() >= maxQueued) {
                            queuedPriorityItemSearchReferences.remove(ref);
                            ensurePriorityItemEntityUpdateTask();
                            return;
                        }
                        queuedPriorityItemSearches.addLast(new PriorityItemSearchWork(ref, normalizedTargets));
                    }
                }
            }
        }
        if (!queuedPriorityItemSearches.isEmpty()) {
            ensurePriorityItemEntityUpdateTask();
        }
    }

    /**
     * Find nearby item-frame talismans for priority updates.
     */
    public void queueNearbyItemFramesForPriorityUpdate() {
        queueNearbyItemFramesForPriorityUpdate(null);
    }

    /**
     * Collects one origin chunk per online player first, then sweeps the rings. Unlike the
     * ground-item search, the frame queue fills with ring 0 of every player before ring 1 of
     * anyone.
     */
    private void queueNearbyItemFramesForPriorityUpdate(Set<String> targetIds) {
        Set<String> normalizedTargets = normalizedTargetIds(targetIds);
        int radius = plugin.getConfigManager().getPriorityFrameSearchRadiusChunks();
        int maxQueued = plugin.getConfigManager().getPriorityFrameSearchMaxQueuedChunks();
        if (maxQueued <= 0) return;

        List<NearbyChunkOrigin> origins = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player == null || !player.isOnline()) continue;
            Chunk chunk = player.getLocation().getChunk();
            if (!chunk.isLoaded()) continue;
            origins.add(new NearbyChunkOrigin(chunk.getWorld(), chunk.getX(), chunk.getZ()));
        }

        // Expand by ring around every player instead of finishing one player at a time.
        // With several players close together, the full ring-0 sweep comes first for all of them.
        for (int distance = 0; distance <= radius; distance++) {
            for (NearbyChunkOrigin origin : origins) {
                World world = origin.world();
                for (int offsetX = -distance; offsetX <= distance; offsetX++) {
                    for (int offsetZ = -distance; offsetZ <= distance; offsetZ++) {
                        if (Math.max(Math.abs(offsetX), Math.abs(offsetZ)) != distance) continue;
                        // The cap is checked before each chunk, so stopping here leaves the outer
                        // rings of all players unqueued.
                        if (queuedPriorityItemFrameSearches.size() >= maxQueued) {
                            ensurePriorityItemEntityUpdateTask();
                            return;
                        }
                        int x = origin.chunkX() + offsetX;
                        int z = origin.chunkZ() + offsetZ;
                        if (!world.isChunkLoaded(x, z)) continue;
                        ChunkRef ref = new ChunkRef(world.getUID(), x, z);
                        // A chunk already queued by a nearer ring of another player is not queued
                        // twice.
                        if (queuedPriorityItemFrameSearchReferences.add(ref)) {
                            queuedPriorityItemFrameSearches
                                    .addLast(new PriorityItemFrameSearchWork(ref, normalizedTargets));
                        }
                    }
                }
            }
        }

        if (!queuedPriorityItemFrameSearches.isEmpty()) {
            ensurePriorityItemEntityUpdateTask();
        }
    }

    /**
     * Immediately updates talisman item entities in the chunks players stand in,
     * bounded by the configured limits and the per-tick time budget.
     */
    public void refreshNearbyDroppedTalismansImmediately() {
        refreshNearbyDroppedTalismansImmediately(null);
    }

    /**
     * Only the chunk each player stands in is scanned, each chunk once. remainingCandidates is
     * spent on every entity looked at; remainingUpdates only on talisman items that match. The
     * deadline is the configured per-tick time, floored at 100,000 ns (0.1 ms), so a setting of 0
     * still allows a little work.
     */
    private void refreshNearbyDroppedTalismansImmediately(Set<String> targetIds) {
        Set<String> normalizedTargets = normalizedTargetIds(targetIds);
        int remainingUpdates = plugin.getConfigManager().getPriorityImmediateNearbyItemEntities();
        int remainingCandidates = plugin.getConfigManager().getPriorityImmediateNearbyItemCandidates();
        if (remainingUpdates <= 0 || remainingCandidates <= 0) return;

        long deadlineNanos = System.nanoTime()
                + Math.max(100_000L, (long) (plugin.getConfigManager().getBulkUpdateMaxTimePerTickMillis() * 1_000_000d));

        Set<ChunkRef> inspected = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (remainingUpdates <= 0 || remainingCandidates <= 0 || !hasTimeRemaining(deadlineNanos)) return;
            Chunk chunk = player.getLocation().getChunk();
            if (!chunk.isLoaded()) continue;
            ChunkRef ref = new ChunkRef(chunk.getWorld().getUID(), chunk.getX(), chunk.getZ());
            if (!inspected.add(ref)) continue;

            for (Entity entity : chunk.getEntities()) {
                // The candidate check reads the value before the decrement. With
                // remainingCandidates at 1, the first entity still passes and the second one ends
                // the call.
                if (remainingUpdates <= 0 || remainingCandidates-- <= 0 || !hasTimeRemaining(deadlineNanos)) return;
                if (!(entity instanceof Item item) || item.isDead() || !item.isValid()) continue;
                Talisman talisman = getFromItem(item.getItemStack());
                if (talisman == null || !matchesTarget(talisman, normalizedTargets)) continue;
                // Targets are used only to pick which entities to touch. The update itself runs
                // with null, so every stale talisman on the stack is rebuilt and the visuals are
                // reapplied.
                updateItemEntityImmediately(item, null);
                remainingUpdates--;
            }
        }
    }

    /**
     * Immediately rebuild a dropped talisman entity, or queue it if the entity is not valid yet.
     */
    public void refreshDroppedItemEntityNow(Item itemEntity) {
        // Returns quietly for dead entities or stacks that are not talismans.
        if (itemEntity == null || itemEntity.isDead()) return;
        if (getFromItem(itemEntity.getItemStack()) == null) return;
        // Entities that are not valid yet are deferred to the priority queue.
        if (!itemEntity.isValid()) {
            queuePriorityItemEntityId(itemEntity.getUniqueId());
            return;
        }
        updateItemEntityImmediately(itemEntity);
    }

    public boolean updateItemEntityImmediately(Item itemEntity) {
        return updateItemEntityImmediately(itemEntity, null);
    }

    /**
     * Rebuilds the stack through the deep update without a player. It writes the stack back only
     * when areItemsEqual sees a difference. Visuals are then applied from whatever stack the
     * entity holds now. The return value reports only the stack change, not the visual one.
     */
    private boolean updateItemEntityImmediately(Item itemEntity, Set<String> targetIds) {
        if (itemEntity == null || itemEntity.isDead() || !itemEntity.isValid()) return false;
        ItemStack original = itemEntity.getItemStack();
        if (original == null || original.getType().isAir()) return false;
        ItemStack updated = updateItemDeepSafely(original, null, 0, targetIds);
        boolean changed = !areItemsEqual(original, updated);
        if (changed) itemEntity.setItemStack(updated);
        Talisman talisman = getFromItem(itemEntity.getItemStack());
        if (talisman != null && (targetIds == null || targetIds.contains(talisman.getId().toLowerCase(Locale.ROOT)))) {
            applyVisualsToItemEntity(itemEntity, talisman);
        }
        return changed;
    }

    /**
     * Starts one repeating task, one tick after the call and then every tick, if none is running.
     * The task cancels itself through clearQueuedPriorityItemEntityUpdates once all four queues
     * are empty.
     */
    private void ensurePriorityItemEntityUpdateTask() {
        if (priorityItemEntityUpdateTask != null) return;
        priorityItemEntityUpdateTask = Bukkit.getScheduler().runTaskTimer(plugin,
                this::processQueuedPriorityItemEntityUpdates,
                1L,
                1L);
    }

    /**
     * Each tick drains in a fixed order: frame searches, frame updates, ground-item searches,
     * ground-item updates. All four share one deadline, so a slow earlier phase can leave later
     * phases nothing this tick. The candidate budgets are one-element arrays so the search work
     * objects can spend them across several chunks.
     */
    private void processQueuedPriorityItemEntityUpdates() {
        long deadlineNanos = System.nanoTime()
                + Math.max(100_000L, (long) (plugin.getConfigManager().getBulkUpdateMaxTimePerTickMillis() * 1_000_000d));

        int[] frameCandidateBudget = {plugin.getConfigManager().getPriorityFrameSearchCandidatesPerTick()};
        int frameChunkBudget = plugin.getConfigManager().getPriorityFrameSearchChunksPerTick();
        // frameChunkBudget counts attempts, not finished chunks. An unfinished search stays at the
        // head of the queue and resumes next tick.
        while (frameChunkBudget-- > 0 && !queuedPriorityItemFrameSearches.isEmpty() && hasTimeRemaining(deadlineNanos)) {
            PriorityItemFrameSearchWork work = queuedPriorityItemFrameSearches.peekFirst();
            if (work.process(frameCandidateBudget, deadlineNanos)) {
                queuedPriorityItemFrameSearches.removeFirst();
                queuedPriorityItemFrameSearchReferences.remove(work.ref);
            }
            // Once the candidate budget is used up, further chunks could do nothing this tick.
            if (frameCandidateBudget[0] <= 0) break;
        }

        int frameUpdateBudget = plugin.getConfigManager().getPriorityItemFrameUpdatesPerTick();
        while (frameUpdateBudget-- > 0 && !queuedPriorityItemFrameUpdates.isEmpty() && hasTimeRemaining(deadlineNanos)) {
            PriorityFrameUpdate request = queuedPriorityItemFrameUpdates.removeFirst();
            // The id leaves the dedupe set before processing, so the same frame can be queued
            // again while this request runs.
            queuedPriorityItemFrameIds.remove(request.entityId());
            Entity entity = Bukkit.getEntity(request.entityId());
            if (entity instanceof ItemFrame frame && frame.isValid() && !frame.isDead()) {
                processItemFrame(frame, request.targetIds());
            }
        }

        int[] itemCandidateBudget = {plugin.getConfigManager().getPriorityItemSearchCandidatesPerTick()};
        int itemChunkBudget = plugin.getConfigManager().getPriorityItemSearchChunksPerTick();
        while (itemChunkBudget-- > 0 && !queuedPriorityItemSearches.isEmpty() && hasTimeRemaining(deadlineNanos)) {
            PriorityItemSearchWork work = queuedPriorityItemSearches.peekFirst();
            if (work.process(itemCandidateBudget, deadlineNanos)) {
                queuedPriorityItemSearches.removeFirst();
                queuedPriorityItemSearchReferences.remove(work.ref);
            }
            if (itemCandidateBudget[0] <= 0) break;
        }

        int itemUpdateBudget = plugin.getConfigManager().getPriorityItemEntityUpdatesPerTick();
        while (itemUpdateBudget-- > 0 && !queuedPriorityItemEntityUpdates.isEmpty() && hasTimeRemaining(deadlineNanos)) {
            PriorityEntityUpdate request = queuedPriorityItemEntityUpdates.removeFirst();
            queuedPriorityItemEntityIds.remove(request.entityId());
            Entity entity = Bukkit.getEntity(request.entityId());
            if (entity instanceof Item item && item.isValid() && !item.isDead()) {
                updateItemEntityImmediately(item, request.targetIds());
            }
        }

        // The timer stops only when every queue has drained. Any later enqueue goes through
        // ensurePriorityItemEntityUpdateTask and starts a fresh one.
        if (queuedPriorityItemFrameUpdates.isEmpty() && queuedPriorityItemFrameSearches.isEmpty()
                && queuedPriorityItemEntityUpdates.isEmpty() && queuedPriorityItemSearches.isEmpty()) {
            clearQueuedPriorityItemEntityUpdates();
        }
    }

    /**
     * Drops all pending priority work without running it, then stops the task.
     */
    private void clearQueuedPriorityItemEntityUpdates() {
        queuedPriorityItemEntityUpdates.clear();
        queuedPriorityItemEntityIds.clear();
        queuedPriorityItemSearches.clear();
        queuedPriorityItemSearchReferences.clear();
        queuedPriorityItemFrameUpdates.clear();
        queuedPriorityItemFrameIds.clear();
        queuedPriorityItemFrameSearches.clear();
        queuedPriorityItemFrameSearchReferences.clear();
        if (priorityItemEntityUpdateTask != null) {
            priorityItemEntityUpdateTask.cancel();
            priorityItemEntityUpdateTask = null;
        }
    }

    /**
     * Stops the realtime job without calling its completion, then clears the priority queues.
     */
    public void shutdown() {
        cancelRealtimeUpdate();
        clearQueuedPriorityItemEntityUpdates();
    }

    /**
     * Reloads talisman definitions without scanning any inventories.
     */
    public ReloadDiff reloadDefinitions() {
        // Items the running job has not reached yet are still stale, so its targets (all ids when
        // it has none) are updated by the next maintenance pass too.
        Set<String> unfinishedIds = !hasRealtimeUpdateInProgress() ? Set.of()
                : realtimeUpdateJob.targetItemIds == null ? Set.copyOf(talismans.keySet()) : realtimeUpdateJob.targetItemIds;
        cancelRealtimeUpdate();
        clearQueuedPriorityItemEntityUpdates();
        // Copied before loadTalismans, because refreshTalismanCache clears these maps and refills
        // them with the new fingerprints.
        Map<String, String> previousItemHashes = new HashMap<>(talismanDefinitionHashes);
        Map<String, String> previousBehaviorHashes = new HashMap<>(talismanBehaviorHashes);
        Set<String> previousIds = new HashSet<>(talismans.keySet());
        // Bump the reload version stamped onto rebuilt items.
        currentReloadVersion.incrementAndGet();

        talismans.clear();
        talismanIds = List.of();
        loadTalismans();
        lastReloadDiff = calculateReloadDiff(previousItemHashes, previousBehaviorHashes, previousIds, unfinishedIds);
        SkullUtil.resetWarning();
        return lastReloadDiff;
    }

    /**
     * Queues the maintenance pass that updates loaded items after a definition reload.
     */
    public void queueReloadMaintenance(Consumer<BulkUpdateReport> completion) {
        // With no item changes, the job still runs, with an empty target set. That makes it a
        // ground-items-only pass, which reapplies drop visuals that a changed rarity or drop
        // setting may affect.
        ReloadDiff diff = lastReloadDiff;
        if (!diff.hasItemChanges()) {
            startRealtimeUpdate("reload", completion, Set.of());
            return;
        }

        Set<String> targetIds = diff.itemChangedIds();

        // Nearby dropped talismans are refreshed right away; the rest goes through the realtime job.
        refreshNearbyDroppedTalismansImmediately(null);
        queueNearbyDroppedTalismansForPriorityUpdate(null);
        startRealtimeUpdate("reload", completion, targetIds);
    }

    /**
     * Full explicit reload: definition reload plus complete realtime maintenance.
     */
    public void reloadTalismans(Consumer<BulkUpdateReport> completion) {
        // Order matters: queueReloadMaintenance reads the diff that reloadDefinitions has just
        // stored.
        reloadDefinitions();
        queueReloadMaintenance(completion);
    }

    /**
     * Starts or replaces the shared realtime update.
     */
    public boolean startRealtimeUpdate(String reason, Consumer<BulkUpdateReport> completion) {
        return startRealtimeUpdate(reason, completion, null);
    }

    /**
     * Null targets mean every talisman, and an empty set means only loaded ground items. Any
     * running job is cancelled first without calling its completion. The task's first run is one
     * tick later; when processTick reports no work left, the job completes. Frames, open
     * inventories and cursors are queued here because the job itself does not visit cursors
     * directly.
     */
    private boolean startRealtimeUpdate(String reason, Consumer<BulkUpdateReport> completion, Set<String> targetItemIds) {
        cancelRealtimeUpdate();

        UpdateSession session = startBulkUpdate();
        BulkUpdateJob job = new BulkUpdateJob(session, reason, completion, targetItemIds);
        realtimeUpdateJob = job;
        realtimeUpdateTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!job.processTick()) {
                completeRealtimeUpdate(job, false);
            }
        }, 1L, 1L);

        // An empty target set would update nothing in frames, inventories or cursors, so those
        // requests are skipped.
        boolean groundItemsOnly = targetItemIds != null && targetItemIds.isEmpty();
        if (!groundItemsOnly) {
            queueNearbyItemFramesForPriorityUpdate(targetItemIds);
            // Open inventories are queued for a background refresh.
            plugin.queueOpenTalismanInventoriesForRefresh(targetItemIds);

            for (Player player : Bukkit.getOnlinePlayers()) {
                plugin.requestSafeTalismanCursorRefresh(player, targetItemIds);
            }
        }
        return true;
    }
    /**
     * Counts the players captured when the job was built, not the players online now.
     */
    public int getRealtimeUpdatePlayerCount() {
        BulkUpdateJob job = realtimeUpdateJob;
        return job == null ? 0 : job.playerIds.size();
    }

    /**
     * The flag stops a job that still has a pending tick from doing work. No report is made for
     * the cancelled job, and its completion callback is not called.
     */
    public void cancelRealtimeUpdate() {
        BulkUpdateJob job = realtimeUpdateJob;
        if (job != null) {
            job.cancelled = true;
        }
        if (realtimeUpdateTask != null) {
            realtimeUpdateTask.cancel();
            realtimeUpdateTask = null;
        }
        realtimeUpdateJob = null;
        finishBulkUpdate();
    }

    public boolean hasRealtimeUpdateInProgress() {
        return realtimeUpdateJob != null && !realtimeUpdateJob.cancelled;
    }

    /**
     * Ignores a job that has already been replaced. The session is closed only if it is still
     * current, so a newer job's session stays open.
     */
    private void completeRealtimeUpdate(BulkUpdateJob job, boolean cancelled) {
        if (job != realtimeUpdateJob) return;
        if (realtimeUpdateTask != null) {
            realtimeUpdateTask.cancel();
            realtimeUpdateTask = null;
        }
        realtimeUpdateJob = null;
        if (currentUpdateSession == job.session) {
            finishBulkUpdate();
        }

        BulkUpdateReport report = job.toReport(cancelled || job.cancelled);
        ConsoleLog.liveUpdateCompleted(report);
        if (job.completion != null) {
            job.completion.accept(report);
        }
    }

    /**
     * Snapshots the online players, the worlds and every loaded ground item at construction. The
     * cursors below then advance across ticks until everything has been visited. Entity and
     * container budgets apply per tick. Ground items take the entity budget first, and what is
     * left goes to chunk entities.
     */
    private final class BulkUpdateJob {
        /**
         * Stages 0 to 14: held slot, off hand, four armor pieces, then hotbar slots 0 to 8. The
         * held hotbar slot is skipped there because stage 0 already covered it.
         */
        private static final int FAST_LANE_STAGE_COUNT = 15;

        private final UpdateSession session;
        private final String reason;
        private final Consumer<BulkUpdateReport> completion;
        private final List<UUID> playerIds;
        private final List<UUID> worldIds;
        private final List<Item> loadedGroundItems;
        private final Set<String> targetItemIds;
        private final boolean groundItemsOnly;
        private final long startedAt = System.currentTimeMillis();
        private final int playersPerTick;
        private final int chunksPerTick;
        private final int entitiesPerTick;
        private final int containersPerTick;
        private final int priorityPlayerSlotsPerTick;
        private final long maxTickNanos;
        private final boolean progressLogEnabled;
        private final int progressIntervalTicks;
        private final Set<UUID> changedPlayerIds = new HashSet<>();

        private int priorityStage;
        private int priorityPlayerCursor;
        private int playerCursor;
        private int groundItemCursor;
        private int worldCursor;
        private Chunk[] currentWorldChunks;
        private int worldChunkCursor;
        private ChunkWork currentChunkWork;
        private long ticks;
        private int worldsScanned;
        private int chunksScanned;
        private int playersScanned;
        private int entitiesScanned;
        private int containersScanned;
        private boolean cancelled;

        private BulkUpdateJob(UpdateSession session, String reason, Consumer<BulkUpdateReport> completion, Set<String> targetItemIds) {
            this.session = session;
            // A null or blank reason is reported as "manual".
            this.reason = reason == null || reason.isBlank() ? "manual" : reason;
            this.completion = completion;
            this.playerIds = Bukkit.getOnlinePlayers().stream()
                    .map(Player::getUniqueId)
                    .toList();
            this.worldIds = Bukkit.getWorlds().stream()
                    .map(World::getUID)
                    .toList();
            // Collecting this snapshot walks every entity in every world in a single call, at
            // construction time.
            List<Item> groundItems = new ArrayList<>();
            for (World world : Bukkit.getWorlds()) {
                for (Entity entity : world.getEntities()) {
                    if (entity instanceof Item item && item.isValid() && !item.isDead()) groundItems.add(item);
                }
            }
            this.loadedGroundItems = List.copyOf(groundItems);
            // Null stays null, meaning all ids. Blank ids are dropped, and a set left empty makes
            // the job ground-items-only.
            if (targetItemIds == null) {
                this.targetItemIds = null;
            } else {
                Set<String> normalized = new HashSet<>();
                for (String id : targetItemIds) {
                    if (id != null && !id.isBlank()) normalized.add(id.toLowerCase(Locale.ROOT));
                }
                this.targetItemIds = Set.copyOf(normalized);
            }
            this.groundItemsOnly = this.targetItemIds != null && this.targetItemIds.isEmpty();
            this.playersPerTick = plugin.getConfigManager().getBulkUpdatePlayersPerTick();
            this.chunksPerTick = plugin.getConfigManager().getBulkUpdateChunksPerTick();
            this.entitiesPerTick = plugin.getConfigManager().getBulkUpdateEntitiesPerTick();
            this.containersPerTick = plugin.getConfigManager().getBulkUpdateContainersPerTick();
            this.priorityPlayerSlotsPerTick = plugin.getConfigManager().getPriorityPlayerSlotsPerTick();
            // The same 0.1 ms floor as the priority queue. For example, a setting of 2.5 ms gives
            // 2,500,000 ns per tick.
            this.maxTickNanos = Math.max(100_000L, (long) (plugin.getConfigManager().getBulkUpdateMaxTimePerTickMillis() * 1_000_000d));
            this.progressLogEnabled = plugin.getConfigManager().isBulkUpdateProgressLogEnabled();
            this.progressIntervalTicks = plugin.getConfigManager().getBulkUpdateProgressIntervalTicks();
        }

        /**
         * Returns false once all work is done or the job was cancelled or lost its session; the
         * task then completes the job. Example: with 200 entities per tick and 50 ground items
         * left, 150 entity budget passes to the chunk scan.
         */
        private boolean processTick() {
            if (cancelled || !session.isActive()) return false;
            ticks++;
            long deadlineNanos = System.nanoTime() + maxTickNanos;

            // Ground items come first, bounded by the entity budget and the deadline.
            int remainingEntityBudget = processLoadedGroundItems(entitiesPerTick, deadlineNanos);
            if (groundItemsOnly) return hasRemainingWork();

            // Priority player slots run before the full player and chunk scans.
            if (hasTimeRemaining(deadlineNanos)) {
                processPriorityPlayerSlots(priorityPlayerSlotsPerTick, deadlineNanos);
            }
            if (hasTimeRemaining(deadlineNanos)) {
                processPlayers(playersPerTick, deadlineNanos);
            }
            if (hasTimeRemaining(deadlineNanos)) {
                processChunks(chunksPerTick, remainingEntityBudget, containersPerTick, deadlineNanos);
            }

            if (progressLogEnabled && ticks % progressIntervalTicks == 0L) {
                ConsoleLog.liveUpdateProgress(reason, playersScanned, chunksScanned, entitiesScanned, containersScanned);
            }
            return hasRemainingWork();
        }

        /**
         * Ground items are always rebuilt with null targets, whatever the job's targets. Dead
         * entries use up budget but are not counted as scanned.
         */
        private int processLoadedGroundItems(int budget, long deadlineNanos) {
            int remaining = Math.max(0, budget);
            while (remaining > 0
                    && groundItemCursor < loadedGroundItems.size()
                    && hasTimeRemaining(deadlineNanos)) {
                Item item = loadedGroundItems.get(groundItemCursor++);
                remaining--;
                if (item == null || item.isDead() || !item.isValid()) continue;
                updateItemEntityImmediately(item, null);
                entitiesScanned++;
            }
            return remaining;
        }

        /**
         * Runs one stage across every player before moving to the next stage. With 3 players and a
         * budget of 4, a tick covers stage 0 for all three and stage 1 for the first. With no
         * players, the lane is marked done at once.
         */
        private void processPriorityPlayerSlots(int slotBudget, long deadlineNanos) {
            if (playerIds.isEmpty()) {
                priorityStage = FAST_LANE_STAGE_COUNT;
                return;
            }

            while (slotBudget-- > 0
                    && priorityStage < FAST_LANE_STAGE_COUNT
                    && hasTimeRemaining(deadlineNanos)) {
                UUID uuid = playerIds.get(priorityPlayerCursor++);
                Player player = Bukkit.getPlayer(uuid);
                if (player != null && player.isOnline()
                        && updatePriorityPlayerStage(player, priorityStage, targetItemIds)) {
                    changedPlayerIds.add(uuid);
                }
                if (priorityPlayerCursor >= playerIds.size()) {
                    priorityPlayerCursor = 0;
                    priorityStage++;
                }
            }
        }

        /**
         * The full pass rewrites inventory and ender chest directly. The cursor and any open
         * non-merchant top inventory are only handed to the plugin as refresh requests. Slots the
         * fast lane already rebuilt now carry the current fingerprint and are left alone.
         */
        private void processPlayers(int budget, long deadlineNanos) {
            while (budget-- > 0 && playerCursor < playerIds.size() && hasTimeRemaining(deadlineNanos)) {
                UUID uuid = playerIds.get(playerCursor++);
                Player player = Bukkit.getPlayer(uuid);
                if (player == null || !player.isOnline()) continue;
                playersScanned++;

                if (updatePlayerForBulkUpdate(player)) {
                    changedPlayerIds.add(uuid);
                }
            }
        }

        private boolean updatePlayerForBulkUpdate(Player player) {
            boolean changed = false;
            changed |= updateInventoryTalismansQuietly(player.getInventory(), player, targetItemIds);
            changed |= updateInventoryTalismansQuietly(player.getEnderChest(), player, targetItemIds);
            plugin.requestSafeTalismanCursorRefresh(player, targetItemIds);

            InventoryView view = player.getOpenInventory();
            if (view != null && view.getTopInventory() != null
                    && view.getTopInventory().getType() != InventoryType.MERCHANT) {
                plugin.queueOpenTalismanInventoryForRefresh(player, view.getTopInventory(), targetItemIds);
            }
            return changed;
        }

        /**
         * budgets holds the entity budget at index 0 and the container budget at index 1, shared
         * by every chunk this tick. chunkBudget counts only chunks started, so resuming a
         * half-done chunk from an earlier tick costs nothing from it.
         */
        private void processChunks(int chunkBudget, int entityBudget, int containerBudget, long deadlineNanos) {
            int[] budgets = new int[]{Math.max(0, entityBudget), Math.max(0, containerBudget)};
            while (chunkBudget > 0 && hasTimeRemaining(deadlineNanos)) {
                if (currentChunkWork == null) {
                    ChunkRef next = nextChunkRef();
                    if (next == null) return;
                    currentChunkWork = new ChunkWork(next);
                    chunksScanned++;
                    chunkBudget--;
                }

                if (currentChunkWork.process(budgets, deadlineNanos)) {
                    currentChunkWork = null;
                } else {
                    // A chunk stops early only when a budget or the time runs out, so the tick
                    // ends here and the same chunk resumes next tick.
                    if (budgets[0] <= 0 || budgets[1] <= 0 || !hasTimeRemaining(deadlineNanos)) return;
                }
            }
        }

        /**
         * Goes through worlds in snapshot order and takes each world's loaded-chunk array when the
         * world is reached. Worlds that are gone are skipped, and null means every world is done.
         * A chunk that unloads before it is processed is dropped by ChunkWork.process.
         */
        private ChunkRef nextChunkRef() {
            while (true) {
                if (currentWorldChunks != null && worldChunkCursor < currentWorldChunks.length) {
                    Chunk chunk = currentWorldChunks[worldChunkCursor++];
                    if (chunk == null) continue;
                    return new ChunkRef(chunk.getWorld().getUID(), chunk.getX(), chunk.getZ());
                }

                currentWorldChunks = null;
                worldChunkCursor = 0;
                if (worldCursor >= worldIds.size()) return null;
                World world = Bukkit.getWorld(worldIds.get(worldCursor++));
                if (world == null) continue;
                worldsScanned++;
                currentWorldChunks = world.getLoadedChunks();
            }
        }

        /**
         * In ground-only mode, only the ground-item cursor counts. Otherwise any unfinished lane
         * keeps the task alive.
         */
        private boolean hasRemainingWork() {
            if (groundItemsOnly) {
                return groundItemCursor < loadedGroundItems.size();
            }
            boolean fastLaneRemaining = !playerIds.isEmpty() && priorityStage < FAST_LANE_STAGE_COUNT;
            return groundItemCursor < loadedGroundItems.size()
                    || fastLaneRemaining
                    || playerCursor < playerIds.size()
                    || currentChunkWork != null
                    || currentWorldChunks != null
                    || worldCursor < worldIds.size();
        }

        private BulkUpdateReport toReport(boolean wasCancelled) {
            return new BulkUpdateReport(
                    reason,
                    worldsScanned,
                    chunksScanned,
                    playersScanned,
                    changedPlayerIds.size(),
                    entitiesScanned,
                    containersScanned,
                    System.currentTimeMillis() - startedAt,
                    wasCancelled
            );
        }

        /**
         * Resumable scan of one chunk. The entity list is built on the first call, and tile states
         * only once all entities are done. The cursors carry the position across ticks.
         */
        private final class ChunkWork {
            private final ChunkRef ref;
            private List<Entity> otherRelevantEntities;
            private BlockState[] tileStates;
            private int otherEntityCursor;
            private int tileCursor;
            private boolean entitiesInitialized;
            private boolean tilesInitialized;

            private ChunkWork(ChunkRef ref) {
                this.ref = ref;
            }

            private boolean process(int[] budgets, long deadlineNanos) {
                World world = Bukkit.getWorld(ref.worldId());
                // A world or chunk that has gone counts as finished, so the job moves on instead
                // of loading it.
                if (world == null || !world.isChunkLoaded(ref.x(), ref.z())) return true;
                Chunk chunk = world.getChunkAt(ref.x(), ref.z());

                initializeEntities(chunk);

                // Entities first (item frames, armor stands, entity inventories), then tile containers.
                while (otherEntityCursor < otherRelevantEntities.size()
                        && budgets[0] > 0
                        && hasTimeRemaining(deadlineNanos)) {
                    Entity entity = otherRelevantEntities.get(otherEntityCursor++);
                    budgets[0]--;
                    if (entity == null || !entity.isValid() || entity.isDead()) continue;
                    processEntityForBulkUpdate(entity, targetItemIds);
                    entitiesScanned++;
                }
                if (otherEntityCursor < otherRelevantEntities.size()) return false;

                initializeTiles(chunk);
                // Tiles that are not containers are passed over without spending budget. The
                // container budget is checked before the cursor moves, so a stop here resumes on
                // the same tile next tick.
                while (tileCursor < tileStates.length && hasTimeRemaining(deadlineNanos)) {
                    BlockState state = tileStates[tileCursor];
                    if (!(state instanceof InventoryHolder holder)) {
                        tileCursor++;
                        continue;
                    }
                    if (budgets[1] <= 0) return false;
                    tileCursor++;
                    budgets[1]--;

                    // Skip containers whose loot has not been generated yet.
                    if (hasPendingLootTable(state)) continue;

                    updateInventoryTalismansQuietly(holder.getInventory(), null, targetItemIds);
                    containersScanned++;
                }
                return tileCursor >= tileStates.length;
            }

            /**
             * Keeps only frames, armor stands and other entity inventory holders, and takes the
             * list once. Entities added to the chunk later are not seen by this pass.
             */
            private void initializeEntities(Chunk chunk) {
                if (entitiesInitialized) return;
                entitiesInitialized = true;
                otherRelevantEntities = new ArrayList<>();
                for (Entity entity : chunk.getEntities()) {
                    // Players and dropped items are handled by their own passes.
                    if (entity == null || entity instanceof Player || entity instanceof Item) continue;
                    if (!isRelevantMaintenanceEntity(entity)) continue;
                    otherRelevantEntities.add(entity);
                }
            }
            private void initializeTiles(Chunk chunk) {
                if (tilesInitialized) return;
                tilesInitialized = true;
                // Chunk.getTileEntities(false) returns live states rather than snapshots, so
                // writes to their inventories reach the placed blocks without an update call.
                tileStates = chunk.getTileEntities(false);
            }
        }
    }

    /**
     * On the first call, scans the chunk once for frames holding a talisman that matches, keeping
     * only their UUIDs. Each later step spends one candidate, resolves the UUID again and queues
     * the frame for the frame-update phase. Returns true when the list is done or the chunk is
     * gone.
     */
    private final class PriorityItemFrameSearchWork {
        private final ChunkRef ref;
        private final Set<String> targetIds;
        private List<UUID> frameIds;
        private int cursor;
        private boolean initialized;

        private PriorityItemFrameSearchWork(ChunkRef ref, Set<String> targetIds) {
            this.ref = ref;
            this.targetIds = targetIds;
        }

        private boolean process(int[] candidateBudget, long deadlineNanos) {
            World world = Bukkit.getWorld(ref.worldId());
            if (world == null || !world.isChunkLoaded(ref.x(), ref.z())) return true;
            Chunk chunk = world.getChunkAt(ref.x(), ref.z());
            if (!initialized) {
                initialized = true;
                frameIds = new ArrayList<>();
                for (Entity entity : chunk.getEntities()) {
                    if (!(entity instanceof ItemFrame frame) || !frame.isValid() || frame.isDead()) continue;
                    ItemStack item = frame.getItem();
                    Talisman talisman = getFromItem(item);
                    if (talisman != null && matchesTarget(talisman, targetIds)) frameIds.add(frame.getUniqueId());
                }
            }

            while (cursor < frameIds.size()
                    && candidateBudget[0] > 0
                    && hasTimeRemaining(deadlineNanos)) {
                UUID entityId = frameIds.get(cursor++);
                candidateBudget[0]--;
                Entity entity = Bukkit.getEntity(entityId);
                if (entity instanceof ItemFrame frame && frame.isValid() && !frame.isDead()) {
                    queuePriorityItemFrameId(frame.getUniqueId(), targetIds);
                }
            }
            return cursor >= frameIds.size();
        }
    }

    /**
     * Collects every ground item's UUID without checking for talismans. The talisman and target
     * check happens when each one is queued, so non-talisman items also use up candidate budget.
     */
    private final class PriorityItemSearchWork {
        private final ChunkRef ref;
        private final Set<String> targetIds;
        private List<UUID> itemIds;
        private int cursor;
        private boolean initialized;

        private PriorityItemSearchWork(ChunkRef ref, Set<String> targetIds) {
            this.ref = ref;
            this.targetIds = targetIds;
        }

        private boolean process(int[] candidateBudget, long deadlineNanos) {
            World world = Bukkit.getWorld(ref.worldId());
            if (world == null || !world.isChunkLoaded(ref.x(), ref.z())) return true;
            Chunk chunk = world.getChunkAt(ref.x(), ref.z());
            if (!initialized) {
                initialized = true;
                itemIds = new ArrayList<>();
                for (Entity entity : chunk.getEntities()) {
                    if (entity instanceof Item item && item.isValid() && !item.isDead()) itemIds.add(item.getUniqueId());
                }
            }

            while (cursor < itemIds.size()
                    && candidateBudget[0] > 0
                    && hasTimeRemaining(deadlineNanos)) {
                UUID entityId = itemIds.get(cursor++);
                candidateBudget[0]--;
                Entity entity = Bukkit.getEntity(entityId);
                if (entity instanceof Item item && item.isValid() && !item.isDead()) {
                    queuePriorityItemEntityUpdate(item, targetIds);
                }
            }
            return cursor >= itemIds.size();
        }
    }

    /**
     * Null stays null, meaning all, and empty stays empty. Blank ids are dropped and the rest
     * lower-cased. A set of only blanks becomes empty, which then matches nothing.
     */
    private Set<String> normalizedTargetIds(Set<String> targetIds) {
        if (targetIds == null) return null;
        if (targetIds.isEmpty()) return Set.of();
        Set<String> normalized = new HashSet<>();
        for (String id : targetIds) {
            if (id != null && !id.isBlank()) normalized.add(id.toLowerCase(Locale.ROOT));
        }
        return Set.copyOf(normalized);
    }

    /**
     * A null set matches any talisman. Otherwise the talisman's lower-cased id must be present.
     */
    private boolean matchesTarget(Talisman talisman, Set<String> targetIds) {
        return talisman != null
                && (targetIds == null || targetIds.contains(talisman.getId().toLowerCase(Locale.ROOT)));
    }

    private record NearbyChunkOrigin(World world, int chunkX, int chunkZ) {
    }

    private record PriorityEntityUpdate(UUID entityId, Set<String> targetIds) {
    }

    private record PriorityFrameUpdate(UUID entityId, Set<String> targetIds) {
    }

    /**
     * World UUID plus chunk coordinates. It holds no chunk object, so a queued reference survives
     * the chunk unloading and is checked again when processed.
     */
    private record ChunkRef(UUID worldId, int x, int z) {
    }

    /**
     * Dropped items count as relevant here, but ChunkWork filters them out before calling this
     * because the ground-item pass covers them.
     */
    private boolean isRelevantMaintenanceEntity(Entity entity) {
        if (entity == null || entity instanceof Player) return false;
        return entity instanceof Item
                || entity instanceof ItemFrame
                || entity instanceof ArmorStand
                || entity instanceof InventoryHolder;
    }

    /**
     * Takes Object because it is given block states, entities and inventory holders. A null or
     * non-lootable holder gives false.
     */
    private boolean hasPendingLootTable(Object holder) {
        return holder instanceof LootableInventory lootable
                && lootable.hasLootTable()
                && !lootable.hasBeenFilled();
    }

    private boolean hasTimeRemaining(long deadlineNanos) {
        return System.nanoTime() < deadlineNanos;
    }

    /**
     * Stage 0 is the held slot, 1 the off hand, 2 to 5 helmet through boots, and 6 onward hotbar
     * slots. For example, stage 9 is hotbar slot 3, skipped if that is the held slot. Each stage
     * writes back only when the deep update changed something.
     */
    private boolean updatePriorityPlayerStage(Player player, int stage, Set<String> targetIds) {
        if (player == null || !player.isOnline()) return false;
        PlayerInventory inventory = player.getInventory();

        if (stage == 0) {
            return updateInventorySlotTalismansQuietly(inventory, inventory.getHeldItemSlot(), player, targetIds);
        }
        if (stage == 1) {
            ItemStack current = inventory.getItemInOffHand();
            ItemStack updated = updateItemDeepSafely(current, player, 0, targetIds);
            if (areItemsEqual(current, updated)) return false;
            inventory.setItemInOffHand(updated);
            return true;
        }
        if (stage >= 2 && stage <= 5) {
            ItemStack current;
            switch (stage) {
                case 2 -> current = inventory.getHelmet();
                case 3 -> current = inventory.getChestplate();
                case 4 -> current = inventory.getLeggings();
                default -> current = inventory.getBoots();
            }
            ItemStack updated = updateItemDeepSafely(current, player, 0, targetIds);
            if (areItemsEqual(current, updated)) return false;
            switch (stage) {
                case 2 -> inventory.setHelmet(updated);
                case 3 -> inventory.setChestplate(updated);
                case 4 -> inventory.setLeggings(updated);
                default -> inventory.setBoots(updated);
            }
            return true;
        }

        int hotbarSlot = stage - 6;
        if (hotbarSlot < 0 || hotbarSlot > 8 || hotbarSlot == inventory.getHeldItemSlot()) return false;
        return updateInventorySlotTalismansQuietly(inventory, hotbarSlot, player, targetIds);
    }

    /**
     * Item entities are rebuilt with null targets, unlike the other kinds, which honor targetIds.
     * Entity inventories still waiting for loot are not touched.
     */
    private void processEntityForBulkUpdate(Entity entity, Set<String> targetIds) {
        if (entity instanceof Player) {
            // Players are handled by the player passes.
            return;
        }

        if (entity instanceof Item item) {
            updateItemEntityImmediately(item, null);
            return;
        }

        if (entity instanceof ItemFrame frame) {
            processItemFrame(frame, targetIds);
            return;
        }

        if (entity instanceof ArmorStand stand) {
            processArmorStand(stand, targetIds);
            return;
        }

        if (entity instanceof InventoryHolder holder) {
            if (hasPendingLootTable(entity)) return;
            updateInventoryTalismansQuietly(holder.getInventory(), null, targetIds);
        }
    }

    /**
     * Writes the frame only when the stack differs, so frames that are already current are not
     * updated.
     */
    private void processItemFrame(ItemFrame frame, Set<String> targetIds) {
        ItemStack stack = frame.getItem();
        ItemStack updated = updateItemDeepSafely(stack, null, 0, targetIds);
        if (!areItemsEqual(stack, updated)) {
            frame.setItem(updated);
        }
    }

    private void processArmorStand(ArmorStand stand, Set<String> targetIds) {
        if (stand.getEquipment() == null) return;
        updateEquipment(stand.getEquipment(), targetIds);
    }

    /**
     * The armor array is written back in one call if any piece changed. The two hands are checked
     * and written separately.
     */
    private void updateEquipment(EntityEquipment equipment, Set<String> targetIds) {
        ItemStack[] armor = equipment.getArmorContents();
        boolean changedArmor = false;
        for (int i = 0; i < armor.length; i++) {
            ItemStack current = armor[i];
            ItemStack updated = updateItemDeepSafely(current, null, 0, targetIds);
            if (!areItemsEqual(current, updated)) {
                armor[i] = updated;
                changedArmor = true;
            }
        }
        if (changedArmor) {
            equipment.setArmorContents(armor);
        }

        ItemStack main = equipment.getItemInMainHand();
        ItemStack updatedMain = updateItemDeepSafely(main, null, 0, targetIds);
        if (!areItemsEqual(main, updatedMain)) {
            equipment.setItemInMainHand(updatedMain);
        }

        ItemStack off = equipment.getItemInOffHand();
        ItemStack updatedOff = updateItemDeepSafely(off, null, 0, targetIds);
        if (!areItemsEqual(off, updatedOff)) {
            equipment.setItemInOffHand(updatedOff);
        }
    }

    /**
     * Проверяет, требует ли предмет обновления (по хешу определения)
     */
    public boolean needsUpdate(ItemStack item) {
        // Non-talisman stacks and ids that no longer resolve report false.
        TalismanItemLookup lookup = findTalismanItem(item);
        return lookup != null && needsUpdate(lookup);
    }

    /**
     * A talisman resolved through the alias map is looked up by its current id here. Items stamped
     * with an old id therefore compare against the current definition.
     */
    private boolean needsUpdate(TalismanItemLookup lookup) {
        PersistentDataContainer pdc = lookup.meta().getPersistentDataContainer();
        String currentDefinitionHash = getDefinitionHash(lookup.talisman().getId());
        String storedDefinitionHash = pdc.get(definitionHashKey, PersistentDataType.STRING);
        // Items are rebuilt when the stored definition hash is missing or differs.
        return storedDefinitionHash == null || !storedDefinitionHash.equals(currentDefinitionHash);
    }

    /**
     * Безопасно пересобирает предмет талисмана, сохраняя прочность и сторонние данные PDC
     */
    public ItemStack updateItemStackSafely(ItemStack original, Player player) {
        // Rebuilds whenever the stack resolves to a talisman, even if its stored fingerprint
        // already matches. Stacks that do not resolve come back as the same reference.
        TalismanItemLookup lookup = findTalismanItem(original);
        if (lookup == null) return original;
        return rebuildTalismanItem(original, lookup);
    }

    /**
     * The item is rebuilt from the cached template; only amount, damage, the contents of a bundle or
     * container item and foreign PDC keys carry over from the old stack.
     */
    private ItemStack rebuildTalismanItem(ItemStack original, TalismanItemLookup lookup) {
        // The cached template is cloned. A fresh build is used only if the cache has nothing
        // usable. If both are empty, the original comes back unchanged rather than being replaced
        // with air.
        if (original == null || original.getType().isAir()) return original;

        Talisman talisman = lookup.talisman();
        int amount = original.getAmount();

        ItemStack template = getCachedTalismanItem(talisman.getId());
        if (template == null || template.getType().isAir()) {
            template = TalismanItemBuilder.build(talisman, plugin);
        }

        if (template == null || template.getType().isAir()) {
            plugin.getLogger().warning("Skipping unsafe talisman rebuild for '" + talisman.getId() + "': generated template is empty.");
            return original;
        }

        ItemStack updated = template.clone();
        updated.setAmount(amount);

        ItemMeta originalMeta = lookup.meta();
        ItemMeta updatedMeta = updated.getItemMeta();
        if (originalMeta != null && updatedMeta != null) {
            // Перенос урона (durability) - важно, чтобы иначе предмет не терял прочность
            if (originalMeta instanceof Damageable origDamage && updatedMeta instanceof Damageable metaDamage) {
                // 1) Определяем корректный max для клампа (приоритет: talisman -> existing maxDamage -> vanilla)
                int max = -1;
                if (talisman.getMaxDurability() > 0) {
                    max = talisman.getMaxDurability();
                    // Синхронизируем maxDamage
                    try { metaDamage.setMaxDamage(max); } catch (Exception ignored) {
                    }
                }
                try {
                    if (max <= 0 && metaDamage.hasMaxDamage()) {
                        max = metaDamage.getMaxDamage();
                    }
                } catch (Exception ignored) {
                }

                if (max <= 0) {
                    int vanilla = updated.getType().getMaxDurability();
                    if (vanilla > 0) {
                        max = vanilla;
                        try {
                            if (!metaDamage.hasMaxDamage()) {
                                metaDamage.setMaxDamage(max);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }

                // 2) Переносим и сразу клампим диапазон
                if (max > 0) {
                    // Example: no talisman maximum, no maxDamage on the template, material maximum
                    // 250. Then max is 250, an old damage of 300 becomes 250, and -5 becomes 0.
                    int dmg = origDamage.getDamage();
                    int clamped = Math.max(0, Math.min(dmg, max));
                    try {
                        if (!metaDamage.hasMaxDamage()) {
                            metaDamage.setMaxDamage(max);
                        }
                        metaDamage.setDamage(clamped);
                    } catch (Exception ignored) {
                    }
                }
            }



            // The template is empty, so what the old bundle or container item held is kept.
            if (originalMeta instanceof BundleMeta oldBundle && updatedMeta instanceof BundleMeta newBundle) {
                newBundle.setItems(oldBundle.getItems());
            }
            if (originalMeta instanceof BlockStateMeta oldState && updatedMeta instanceof BlockStateMeta newState) {
                // setBlockState rejects a state that does not fit the new item's material. In that
                // case the template's empty state is kept.
                try { newState.setBlockState(oldState.getBlockState()); } catch (IllegalArgumentException ignored) {
                }
            }

            // Перенос сторонних ключей PDC (не из пространства имён плагина).
            // Данные в нашем пространстве имён всегда берём из шаблона.
            PersistentDataContainer sourcePdc = originalMeta.getPersistentDataContainer();
            PersistentDataContainer targetPdc = updatedMeta.getPersistentDataContainer();
            NamespacedKey talismanKey = plugin.getConfigManager().talismansKey();

            // Every old key is copied into a scratch container, and keys in the plugin's own
            // namespace are then removed. What is left overwrites matching keys in the template,
            // so foreign data survives while the plugin's own keys always come from the template
            // and the stamps below.
            PersistentDataContainer externalPdc = targetPdc.getAdapterContext().newPersistentDataContainer();
            sourcePdc.copyTo(externalPdc, true);
            for (NamespacedKey key : externalPdc.getKeys()) {
                if (key.getNamespace().equalsIgnoreCase(plugin.getName())) {
                    externalPdc.remove(key);
                }
            }
            externalPdc.copyTo(targetPdc, true);

            // Stamps the talisman's current id, so an item that resolved through an old alias is
            // rewritten under the current id.
            targetPdc.set(talismanKey, PersistentDataType.STRING, talisman.getId());
            targetPdc.set(reloadVersionKey, PersistentDataType.INTEGER, currentReloadVersion.get());
            targetPdc.set(definitionHashKey, PersistentDataType.STRING, getDefinitionHash(talisman.getId()));

            updated.setItemMeta(updatedMeta);
        }

        return updated;
    }

    /**
     * Перегрузка без игрока
     */
    public ItemStack updateItemStackSafely(ItemStack original) {
        return updateItemStackSafely(original, null);
    }

    /**
     * Decides whether callers write a stack back. A reference to the same object returns true at
     * once, which is why the deep update returns the original reference when nothing changed.
     * Otherwise it compares type, amount and full meta.
     */
    public boolean areItemsEqual(ItemStack i1, ItemStack i2) {
        if (i1 == i2) return true;
        if (i1 == null || i2 == null) return false;
        // Simple check: material, amount, and metadata equality
        return i1.getType() == i2.getType() &&
               i1.getAmount() == i2.getAmount() &&
               i1.hasItemMeta() == i2.hasItemMeta() &&
               (!i1.hasItemMeta() || i1.getItemMeta().equals(i2.getItemMeta()));
    }

    /**
     * Triggers a full rebuild of the cache when it is flagged stale, then looks up by lower-cased
     * id. Null means no template for that id.
     */
    private ItemStack getCachedTalismanItem(String id) {
        if (cacheNeedsRefresh) {
            refreshTalismanCache();
        }
        return talismanItemCache.get(id.toLowerCase(Locale.ROOT));
    }

    /**
     * Применяет визуальные эффекты к предмету на земле:
     * - Отображение названия над предметом (displayNameDrop)
     * - Свечение (glowDrop)
     * - Цвет свечения (glowDropColor)
     */
    public void applyVisualsToItemEntity(Item itemEntity, Talisman talisman) {
        // Название
        ItemStack stack = itemEntity.getItemStack();
        boolean showName = talisman.getDropSettings() != null
                && talisman.getDropSettings().getBoolean("displayNameDrop");
        if (showName) {
            ItemMeta meta = stack.getItemMeta();
            if (meta != null) {
                // Если есть свое имя -> берем его (через displayName())
                // Если своего нет -> ставим значение translatable (ключ локализации)
                
                Component nameToShow = meta.hasDisplayName() 
                        ? meta.displayName() 
                        : Component.translatable(stack.getType().translationKey());

                if (nameToShow != null) {
                    itemEntity.customName(nameToShow);
                    itemEntity.setCustomNameVisible(true);
                }
            }
        } else {
            itemEntity.setCustomNameVisible(false);
            itemEntity.customName(null);
        }

        // Свечение и Цвет
        boolean showGlow = talisman.getDropSettings() != null
                && talisman.getDropSettings().getBoolean("glowDrop");
        if (showGlow) {
            itemEntity.setGlowing(true);
            
            // Colour order: an explicit glowDropColor, then the rarity's drop glow colour, then
            // WHITE.
            String finalColor = "WHITE";
            // 1. Ручной цвет
            if (talisman.getDropSettings().hasPath("glowDropColor")) {
                finalColor = talisman.getDropSettings().getString("glowDropColor");
            } else {
                // 2. Цвет редкости
                TalismanRarity rarity = plugin.getRarityManager().getRarity(talisman.getRarityId());
                if (rarity != null && rarity.getDropGlowColor() != null) {
                    finalColor = rarity.getDropGlowColor();
                }
            }
            applyScoreboardColor(itemEntity, finalColor);
        } else {
            itemEntity.setGlowing(false);
            removeScoreboardColor(itemEntity);
        }
    }

    /**
     * Glow colour comes from the entity's team on the main scoreboard. There is one team per
     * colour, named FT_ plus the upper-cased name; "red", for example, gives team FT_RED with
     * ChatColor.RED. An unknown name still makes the team but colours it white. The colour is set
     * only when a team is first made, and errors are swallowed.
     */
    private void applyScoreboardColor(Item entity, String colorName) {
        if (colorName == null || colorName.isEmpty()) colorName = "WHITE";
        try {
            Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
            String teamName = "FT_" + colorName.toUpperCase(Locale.ROOT);
            Team team = scoreboard.getTeam(teamName);
            if (team == null) {
                team = scoreboard.registerNewTeam(teamName);
                try {
                    team.setColor(ChatColor.valueOf(colorName.toUpperCase(Locale.ROOT)));
                } catch (Exception e) {
                    team.setColor(ChatColor.WHITE);
                }
            }
            // Teams list non-player entities by their UUID string.
            String entry = entity.getUniqueId().toString();
            if (!team.hasEntry(entry)) {
                team.addEntry(entry);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Only removes the entity from teams named with this class's FT_ prefix, so teams from
     * elsewhere are not touched.
     */
    private void removeScoreboardColor(Item entity) {
        try {
            Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
            String entry = entity.getUniqueId().toString();
            Team team = scoreboard.getEntryTeam(entry);
            if (team != null && team.getName().startsWith("FT_")) {
                team.removeEntry(entry);
            }
        } catch (Exception ignored) {}
    }

    /**
     * All fingerprints are computed before any template is built. Every map is cleared first, so
     * ids that are no longer defined lose their entries, and getDefinitionHash then returns an
     * empty string for them.
     */
    private void refreshTalismanCache() {
        talismanItemCache.clear();
        talismanDefinitionHashes.clear();
        talismanBehaviorHashes.clear();
        for (Map.Entry<String, Talisman> entry : talismans.entrySet()) {
            String normalizedId = entry.getKey().toLowerCase(Locale.ROOT);
            talismanDefinitionHashes.put(normalizedId, calculateDefinitionHash(entry.getValue()));
            talismanBehaviorHashes.put(normalizedId, calculateBehaviorHash(entry.getValue()));
        }
        for (Map.Entry<String, Talisman> entry : talismans.entrySet()) {
            talismanItemCache.put(entry.getKey().toLowerCase(Locale.ROOT),
                    TalismanItemBuilder.build(entry.getValue(), plugin));
        }
        cacheNeedsRefresh = false;
    }

    /**
     * Returns the empty string for null or undefined ids, which never equals a stored fingerprint.
     */
    public String getDefinitionHash(String id) {
        if (id == null) return "";
        return talismanDefinitionHashes.getOrDefault(id.toLowerCase(Locale.ROOT), "");
    }

    public NamespacedKey getDefinitionHashKey() {
        return definitionHashKey;
    }

    /**
     * Fields are appended in a fixed order. The linked rarity's fields are included, so editing a
     * rarity changes the fingerprint of every talisman that uses it. Attributes and enchantments
     * are hashed in list order, so reordering them counts as a change.
     */
    private String calculateDefinitionHash(Talisman talisman) {
        StringBuilder source = new StringBuilder(512);
        appendValue(source, ITEM_STACK_FORMAT_VERSION);
        appendValue(source, talisman.getId());
        appendValue(source, talisman.getName());
        appendValue(source, talisman.getMaterial());
        appendValue(source, talisman.isGlow());
        appendValue(source, talisman.isUnbreakable());
        appendValue(source, talisman.getLore());
        appendValue(source, talisman.getCustomModelData());
        appendValue(source, talisman.getColor());
        appendValue(source, talisman.getDamage());
        appendValue(source, talisman.getFlags());
        appendValue(source, talisman.getRarityId());
        TalismanRarity rarity = plugin.getRarityManager().getRarity(talisman.getRarityId());
        if (rarity != null) {
            appendValue(source, rarity.getId());
            appendValue(source, rarity.getName());
            appendValue(source, rarity.getColor());
            appendValue(source, rarity.getDropGlowColor());
        }
        appendValue(source, talisman.isDisableEnchantGlow());
        appendValue(source, talisman.getMaxDurability());
        appendValue(source, talisman.getDurability());
        appendValue(source, talisman.isGlider());
        appendValue(source, talisman.isKeepDefaultAttributes());
        appendValue(source, talisman.isIgnoreKeepDefaultAttributesFeature());
        appendValue(source, talisman.isSumDefaultAttributes());
        appendValue(source, talisman.getMaxStack());
        appendValue(source, talisman.isUseMaxStack());

        for (TalismanAttribute attribute : talisman.getAttributes()) {
            appendValue(source, attribute.getType() == null ? null : attribute.getType().getKey());
            appendValue(source, attribute.getAmount());
            appendValue(source, attribute.getOperation());
            appendValue(source, attribute.getSlotGroup());
        }
        for (TalismanEnchantment enchantment : talisman.getEnchantments()) {
            appendValue(source, enchantment.getEnchantment() == null ? null : enchantment.getEnchantment().getKey());
            appendValue(source, enchantment.getLevel());
        }
        // NBT is sorted by key so map ordering cannot change the hash.
        new TreeMap<>(talisman.getNbt()).forEach((key, value) -> {
            appendValue(source, key);
            appendValue(source, value);
        });
        appendConfig(source, talisman.getArmorTrim());
        appendConfig(source, talisman.getDropSettings());
        appendConfig(source, talisman.getFireworkData());
        appendConfig(source, talisman.getInstrumentData());
        appendConfig(source, talisman.getBookData());
        return digest(source);
    }

    /**
     * Behavior-only identity; durability maximum and damage are not part of it.
     */
    private String calculateBehaviorHash(Talisman talisman) {
        StringBuilder source = new StringBuilder(256);
        appendValue(source, talisman.getId());
        appendValue(source, talisman.isKeepItemOnDeath());
        appendValue(source, talisman.isDurabilityUsage());
        appendValue(source, talisman.getRulesFingerprint());
        for (TalismanEffect effect : talisman.getEffects()) {
            appendValue(source, effect.getType() == null ? null : effect.getType().getKey());
            appendValue(source, effect.getAmplifier());
            appendValue(source, effect.isAmbient());
            appendValue(source, effect.hasParticles());
            appendValue(source, effect.hasIcon());
            appendValue(source, effect.getSlots());
            appendValue(source, effect.isInventorySlot());
        }
        return digest(source);
    }

    /**
     * Added ids count as both item- and behavior-changed; removed ids count only as
     * behavior-changed because no item can be rebuilt for them. An id with a changed item hash and
     * unchanged behavior hash is not counted as unchanged. An id that a cancelled job had still to
     * update counts as item-changed.
     */
    private ReloadDiff calculateReloadDiff(Map<String, String> previousItemHashes,
                                           Map<String, String> previousBehaviorHashes,
                                           Set<String> previousIds,
                                           Set<String> unfinishedIds) {
        Set<String> currentIds = new HashSet<>(talismans.keySet());
        Set<String> added = new HashSet<>(currentIds);
        added.removeAll(previousIds);
        Set<String> removed = new HashSet<>(previousIds);
        removed.removeAll(currentIds);
        Set<String> itemChanged = new HashSet<>(added);
        Set<String> behaviorChanged = new HashSet<>(added);

        int unchanged = 0;
        for (String id : currentIds) {
            if (added.contains(id)) continue;
            // Objects.equals also treats two missing entries as equal.
            boolean itemSame = Objects.equals(previousItemHashes.get(id), talismanDefinitionHashes.get(id));
            boolean behaviorSame = Objects.equals(previousBehaviorHashes.get(id), talismanBehaviorHashes.get(id));
            if (!itemSame || unfinishedIds.contains(id)) itemChanged.add(id);
            if (!behaviorSame) behaviorChanged.add(id);
            if (itemSame && behaviorSame) unchanged++;
        }
        behaviorChanged.addAll(removed);
        return new ReloadDiff(itemChanged, behaviorChanged, added, removed, unchanged);
    }

    /**
     * Produces 64 lower-case hex characters from SHA-256 over the UTF-8 bytes. The String.hashCode
     * fallback is only reached if the runtime has no SHA-256, which every standard Java runtime
     * must provide.
     */
    private String digest(StringBuilder source) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(source.toString().getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException ignored) {
            return Integer.toHexString(source.toString().hashCode());
        }
    }

    public ReloadDiff getLastReloadDiff() {
        return lastReloadDiff;
    }

    /**
     * Configs are rendered as concise JSON, so any setting inside them changes the fingerprint. A
     * null config is appended as the text "null".
     */
    private void appendConfig(StringBuilder source, Config config) {
        appendValue(source, config == null ? null : config.root().render(
                ConfigRenderOptions.concise().setJson(true)));
    }

    /**
     * Length-prefixes values, making the canonical string unambiguous regardless
     * of any delimiters contained in user-provided names or text.
     */
    private void appendValue(StringBuilder source, Object value) {
        // Example: "ab" gives "2:ab|". The single value "a|b" gives "3:a|b|", while "a" followed
        // by "b" gives "1:a|1:b|", so the two cannot collide.
        String text = String.valueOf(value);
        source.append(text.length()).append(':').append(text).append('|');
    }

    /**
     * Обновляет талисманы в инвентаре без вызова событий
     */
    public boolean updateInventoryTalismansQuietly(Inventory inv) {
        return updateInventoryTalismansQuietly(inv, null);
    }

    /**
     * Возвращает true, если в инвентаре произошли изменения
     */
    public boolean updateInventoryTalismansQuietly(Inventory inv, Player player) {
        return updateInventoryTalismansQuietly(inv, player, null);
    }

    /**
     * Leaves inventories still waiting for loot untouched. Each non-empty slot goes through the
     * deep update, and a slot is written only if it changed. The return value is true if any slot
     * was written.
     */
    private boolean updateInventoryTalismansQuietly(Inventory inv, Player player, Set<String> targetIds) {
        if (inv == null) return false;
        if (hasPendingLootTable(inv.getHolder())) return false;

        boolean modified = false;
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (item != null && !item.getType().isAir()) {
                ItemStack updated = updateItemDeepSafely(item, player, 0, targetIds);
                if (!areItemsEqual(item, updated)) {
                    inv.setItem(i, updated);
                    modified = true;
                }
            }
        }
        return modified;
    }

    /**
     * Updates exactly one inventory slot in place.
     */
    public boolean updateInventorySlotTalismansQuietly(Inventory inventory, int slot, Player player) {
        return updateInventorySlotTalismansQuietly(inventory, slot, player, null);
    }

    /**
     * An out-of-range slot or an empty slot returns false without any write.
     */
    public boolean updateInventorySlotTalismansQuietly(Inventory inventory, int slot, Player player,
                                                       Set<String> targetIds) {
        if (inventory == null || slot < 0 || slot >= inventory.getSize()) return false;
        ItemStack item = inventory.getItem(slot);
        if (item == null || item.getType().isAir()) return false;
        ItemStack updated = updateItemDeepSafely(item, player, 0, targetIds);
        if (areItemsEqual(item, updated)) return false;
        inventory.setItem(slot, updated);
        return true;
    }

    public boolean updateCursorTalismanQuietly(Player player) {
        return updateCursorTalismanQuietly(player, null);
    }

    /**
     * Обновляет предмет под курсором.
     */
    public boolean updateCursorTalismanQuietly(Player player, Set<String> targetIds) {
        // Offline players and empty cursors return false. The cursor is replaced only when the
        // deep update changed it.
        if (player == null || !player.isOnline()) return false;
        ItemStack cursor = player.getItemOnCursor();
        if (cursor == null || cursor.getType().isAir()) return false;

        ItemStack updated = updateItemDeepSafely(cursor, player, 0, targetIds);
        if (areItemsEqual(cursor, updated)) return false;
        player.setItemOnCursor(updated);
        return true;
    }

    /**
     * Универсально и безопасно обновляет предмет (БЕЗ setCursor, БЕЗ setContents)
     */
    public ItemStack updateItemDeepSafely(ItemStack original, Player player) {
        return updateItemDeepSafely(original, player, 0, null);
    }

    /**
     * Rebuilds the stack itself first, then recurses into the result's bundle items and container
     * inventory. Because the rebuild carries the old contents over, the nested updates still see
     * them. Depth goes up once per nesting level, in this method only.
     */
    private ItemStack updateItemDeepSafely(ItemStack original, Player player, int depth, Set<String> targetIds) {
        if (original == null || original.getType().isAir()) return original;

        ItemStack out = updateDirectTalismanIfNeeded(original, targetIds);
        // A rebuild that yields null or air keeps the original stack.
        if (out == null || out.getType().isAir()) out = original;

        // Depth limiter защищает от патологий (например, рекурсивные BlockStateMeta).
        if (depth >= MAX_DEEP_ITEM_UPDATE_DEPTH) return out;

        if (isBundle(out)) {
            out = updateBundleDeep(out, player, depth + 1, targetIds);
        }
        if (isInventoryBlockStateItem(out)) {
            out = updateInventoryBlockStateItemDeep(out, player, depth + 1, targetIds);
        }
        return out;
    }

    /**
     * Leaves the stack as it is when it is not a talisman, is outside the target ids, or already
     * carries the current fingerprint.
     */
    private ItemStack updateDirectTalismanIfNeeded(ItemStack stack, Set<String> targetIds) {
        TalismanItemLookup lookup = findTalismanItem(stack);
        if (lookup == null) return stack;
        if (targetIds != null && !targetIds.contains(lookup.talisman().getId().toLowerCase(Locale.ROOT))) {
            return stack;
        }
        if (!needsUpdate(lookup)) return stack;
        return rebuildTalismanItem(stack, lookup);
    }

    // ---- Bundle handling ----

    private boolean isBundle(ItemStack stack) {
        if (stack == null || stack.getType().isAir() || !stack.hasItemMeta()) return false;
        return stack.getItemMeta() instanceof BundleMeta;
    }

    /**
     * Разворачивает Bundle и обновляет предметы внутри (как талисманы, так и обычные).
     */
    private ItemStack updateBundleDeep(ItemStack bundle, Player player, int depth, Set<String> targetIds) {
        // Builds a new list through the deep update. Only when some entry changed does it clone
        // the bundle and write the list, so an unchanged bundle comes back as the same reference.
        if (!isBundle(bundle)) return bundle;
        BundleMeta meta = (BundleMeta) bundle.getItemMeta();
        if (meta == null) return bundle;

        List<ItemStack> items = meta.getItems();
        if (items == null || items.isEmpty()) return bundle;

        boolean changed = false;
        List<ItemStack> updatedList = new ArrayList<>(items.size());

        for (ItemStack inside : items) {
            ItemStack updatedInside = inside;
            if (inside != null && !inside.getType().isAir()) {
                // Рекурсивно обновляем каждый предмет внутри бандла
                updatedInside = updateItemDeepSafely(inside, player, depth, targetIds);
            }
            if (!areItemsEqual(inside, updatedInside)) {
                changed = true;
            }
            updatedList.add(updatedInside);
        }

        if (!changed) return bundle;

        ItemStack out = bundle.clone();
        BundleMeta outMeta = (BundleMeta) out.getItemMeta();
        outMeta.setItems(updatedList);
        out.setItemMeta(outMeta);
        return out;
    }

    // ---- BlockStateMeta (Shulker box and any InventoryHolder block item) ----

    private boolean isInventoryBlockStateItem(ItemStack stack) {
        // Containers whose block state has no inventory, or that carry no meta, are treated as
        // plain items.
        if (stack == null || stack.getType().isAir() || !stack.hasItemMeta()) return false;
        if (!(stack.getItemMeta() instanceof BlockStateMeta bsm)) return false;
        return bsm.getBlockState() instanceof InventoryHolder;
    }

    /**
     * Для предметов-контейнеров (BlockStateMeta), например шалкеров.
     * Обновляем содержимое инвентаря BlockState и записываем BlockState обратно в мету.
     */
    private ItemStack updateInventoryBlockStateItemDeep(ItemStack containerItem, Player player, int depth, Set<String> targetIds) {
        if (containerItem == null || containerItem.getType().isAir() || !containerItem.hasItemMeta()) return containerItem;
        ItemMeta meta = containerItem.getItemMeta();
        if (!(meta instanceof BlockStateMeta bsm)) return containerItem;

        // The inventory belongs to this state object and is edited in place. The same state is
        // then written into a clone's meta, so the original stack is never modified.
        BlockState state = bsm.getBlockState();
        if (!(state instanceof InventoryHolder holder)) return containerItem;
        if (hasPendingLootTable(state)) return containerItem;

        Inventory blockInv = holder.getInventory();
        if (blockInv == null || blockInv.getSize() <= 0) return containerItem;

        boolean changed = false;
        for (int i = 0; i < blockInv.getSize(); i++) {
            ItemStack inside = blockInv.getItem(i);
            if (inside == null || inside.getType().isAir()) continue;

            ItemStack updatedInside = updateItemDeepSafely(inside, player, depth, targetIds);
            if (!areItemsEqual(inside, updatedInside)) {
                // Кладём ОБНОВЛЁННЫЙ стек обратно
                blockInv.setItem(i, updatedInside);
                changed = true;
            }
        }

        if (!changed) return containerItem;

        // Коммитим изменения в meta, записывая тот же объект BlockState
        ItemStack out = containerItem.clone();
        ItemMeta metaOut = out.getItemMeta();
        if (!(metaOut instanceof BlockStateMeta bsmOut)) return containerItem;

        bsmOut.setBlockState(state); // записываем тот же state с уже изменённым инвентарём
        out.setItemMeta(bsmOut);
        return out;
    }

    /**
     * The exact lower-cased id wins, and the alias map is used only as a fallback. For example,
     * "TALI_FURY" is lowered to "tali_fury"; if that is not defined, it resolves to "tal-yarosti".
     * Null or blank input returns null.
     */
    public Talisman getTalisman(String id) {
        if (id == null || id.isBlank()) return null;
        String normalizedId = id.toLowerCase(Locale.ROOT);
        // Old ids map to current ones, so items stamped with an old id still resolve; such items
        // are rebuilt with the current id.
        // A talisman still defined under an old id is that talisman.
        String resolvedId = LEGACY_TALISMAN_ID_ALIASES.getOrDefault(normalizedId, normalizedId);
        return talismans.getOrDefault(normalizedId, talismans.get(resolvedId));
    }

    /**
     * Read-only view of the map as it is now. A later reload replaces the map, so this view keeps
     * the old definitions.
     */
    public Map<String, Talisman> getTalismans() {
        return Collections.unmodifiableMap(talismans);
    }

    /**
     * Immutable and replaced on each load, so callers can keep it without copying.
     */
    public List<String> getTalismanIds() {
        return talismanIds;
    }

    public Talisman getFromItem(ItemStack item) {
        TalismanItemLookup lookup = findTalismanItem(item);
        return lookup == null ? null : lookup.talisman();
    }

    /**
     * Reads the talisman id from the configured PDC key. It returns the talisman together with the
     * meta it read, so needsUpdate and rebuildTalismanItem can reuse that meta instead of fetching
     * it again. Stacks with no meta, no id or an unknown id give null.
     */
    private TalismanItemLookup findTalismanItem(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return null;

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;

        String id = meta.getPersistentDataContainer().get(
                plugin.getConfigManager().talismansKey(),
                plugin.getConfigManager().stringType()
        );
        if (id == null || id.isBlank()) return null;

        Talisman talisman = getTalisman(id);
        return talisman == null ? null : new TalismanItemLookup(talisman, meta);
    }

    public Talisman getTalismanFromItem(ItemStack item) {
        return getFromItem(item);
    }

    /**
     * Проверяет, находится ли талисман в указанном слоте
     */
    public boolean isTalismanInSlot(Player player, EquipmentSlot slot, Talisman talisman) {
        // A player's inventory refuses the BODY slot.
        if (slot == EquipmentSlot.BODY) return false;
        // Matches by id ignoring case, so a stack stamped with an old alias id only matches if the
        // alias resolved to this talisman's current id.
        ItemStack item = player.getInventory().getItem(slot);
        if (item == null || item.getType().isAir()) return false;

        Talisman found = getFromItem(item);
        return found != null && found.getId().equalsIgnoreCase(talisman.getId());
    }

    /**
     * Проверяет, находится ли талисман в любом из указанных слотов игрока
     */
    public boolean isAnySlotHolding(Player player, Talisman talisman) {
        // Attribute slots: the talisman must sit in a slot matching the attribute's slot group.
        for (TalismanAttribute attr : talisman.getAttributes()) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (!attr.getSlotGroup().test(slot)) continue;
                if (isTalismanInSlot(player, slot, talisman)) {
                    return true;
                }
            }
        }

        for (TalismanEffect eff : talisman.getEffects()) {
            // 1. Проверяем специальный слот "inventory" — любой слот инвентаря (хотбар + стор)
            if (eff.isInventorySlot() && isTalismanInStorageInventory(player, talisman)) {
                return true;
            }

            // 2. Проверяем стандартные группы (каждая как отдельный EquipmentSlotGroup)
            for (EquipmentSlotGroup group : eff.getSlots()) {
                if (isTalismanInGroup(player, talisman, group)) {
                    return true;
                }
            }
        }

        // 3. Проверяем предметы под курсором (cursor item)
        ItemStack cursorItem = player.getItemOnCursor();
        if (cursorItem != null && cursorItem.getType() != Material.AIR) {
            Talisman found = getFromItem(cursorItem);
            if (found != null && found.getId().equalsIgnoreCase(talisman.getId())) {
                return true;
            }
        }

        return false;
    }





     /**
      * Storage contents cover the hotbar and the main storage rows, not armor or the off hand.
      * Empty slots give null from getFromItem and are skipped.
      */
     public boolean isTalismanInStorageInventory(Player player, Talisman talisman) {
        if (player == null || talisman == null || player.getInventory() == null) return false;
        for (ItemStack item : player.getInventory().getStorageContents()) {
            Talisman found = getFromItem(item);
            if (found != null && found.getId().equalsIgnoreCase(talisman.getId())) return true;
        }
         return false;
    }

    /**
     * Проверяет, находится ли талисман в любом слоте внутри указанной группы EquipmentSlotGroup
     */
    public boolean isTalismanInGroup(Player player, Talisman talisman, EquipmentSlotGroup group) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (group.test(slot)) {
                if (isTalismanInSlot(player, slot, talisman)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Возвращает карту всех уникальных талисманов, которыми владеет игрок
     */
    public Map<Talisman, EquipmentSlot> getTalismanPossessions(Player player) {
        Map<Talisman, EquipmentSlot> map = new HashMap<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot == EquipmentSlot.BODY) continue;
            ItemStack item = player.getInventory().getItem(slot);
            Talisman talisman = getFromItem(item);
            if (talisman != null) {
                map.put(talisman, slot);
            }
        }
        return map;
    }

    /**
     * Pairs the resolved talisman with the meta read while resolving it. The rebuild uses that
     * meta as the source of damage, contents and foreign PDC keys.
     */
    private record TalismanItemLookup(Talisman talisman, ItemMeta meta) {
    }
}
