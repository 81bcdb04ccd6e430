/*
 * Keeps infinite potion effects on players that match the passive effects of talismans they wear
 * in equipment slots or carry in storage. Bukkit events, a periodic heartbeat over tracked players
 * and short tick delays all feed one deduplicated UUID queue. A per-tick task drains that queue
 * within a budget and calls updatePlayerEffects, which picks the strongest amplifier per effect
 * type, removes types no longer provided, applies the rest and writes a persistent marker. When a
 * passive effect is removed, any weaker external effect it displaced is restored. start must run
 * before queued refreshes do anything, and stop removes every owned effect and clears all
 * per-player state.
 */
package ft.keraune.funtalismans.effects;

import com.typesafe.config.Config;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.api.Talisman;
import ft.keraune.funtalismans.api.TalismanEffect;
import ft.keraune.funtalismans.manager.TalismanManager;
import ft.keraune.funtalismans.rules.TalismanAction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Manages passive talisman potion effects.
 *
 * The plugin applies an infinite potion effect to players while a talisman with passive effects is
 * equipped or carried. Item changes are covered by event-driven refreshes plus a slower heartbeat for
 * tracked online players. Applied effects are also recorded in a PersistentDataContainer marker so
 * they can be removed later.
 */
public class EffectHandler implements Listener {
    private final FunTalismans plugin;
    private final TalismanManager manager;
    /**
     * The marker stored under this key lets owned effects be found and removed even after the
     * in-memory maps are gone, such as after a restart or on join.
     */
    private final NamespacedKey passiveEffectsKey;

    /** Player UUID -> active passive effects currently owned by this plugin. */
    private final Map<UUID, Map<PotionEffectType, PassiveEffectSignature>> appliedPassiveEffects =
            new ConcurrentHashMap<>();

    /** Player UUID -> external/unmanaged effects hidden behind infinite passive effects. */
    private final Map<UUID, Map<PotionEffectType, StoredExternalEffect>> replacedExternalEffects =
            new ConcurrentHashMap<>();

    /** Players with passive sources that the heartbeat re-checks. */
    private final Set<UUID> trackedPlayers = ConcurrentHashMap.newKeySet();

    /**
     * UUIDs are added here only when they were newly added to queuedRefreshes, so each player is
     * in the queue at most once.
     */
    private final Queue<UUID> refreshQueue = new ConcurrentLinkedQueue<>();
    /**
     * Cleanup removes a UUID from this set without touching the queue, and processRefreshQueue
     * then skips the leftover queue entry.
     */
    private final Set<UUID> queuedRefreshes = ConcurrentHashMap.newKeySet();
    /**
     * Values are refreshQueueTick counts, not server ticks. An entry is moved into the queue once
     * the counter reaches it.
     */
    private final Map<UUID, Long> delayedRefreshDueTicks = new ConcurrentHashMap<>();
    /**
     * Holds the refreshQueueTick before which block-changing movement may not schedule another
     * refresh for the player.
     */
    private final Map<UUID, Long> movementRefreshNotBeforeTicks = new ConcurrentHashMap<>();
    /**
     * Holds the last marker string written per player, so writePassiveMarker can skip the
     * persistent data read when nothing changed.
     */
    private final Map<UUID, String> passiveMarkerCache = new ConcurrentHashMap<>();

    private BukkitTask heartbeatTask;
    private BukkitTask refreshQueueTask;
    private volatile boolean running;
    /**
     * Advances once per run of processRefreshQueue and is reset to 0 by start and stop, so all due
     * and not-before ticks are relative to it.
     */
    private long refreshQueueTick;

    /**
     * In Bukkit, -1 is the infinite duration. It is used both to apply effects and, with the
     * amplifier, to recognise effects this class owns.
     */
    private static final int PASSIVE_EFFECT_DURATION_TICKS = -1;

    /**
     * The listener is registered at once, but enqueueRefresh ignores everything until start sets
     * running.
     */
    public EffectHandler(FunTalismans plugin) {
        this.plugin = plugin;
        this.manager = plugin.getTalismanManager();
        this.passiveEffectsKey = new NamespacedKey(plugin, "active_passive_effects");
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * The running guard keeps a second call from starting duplicate timers. The queue task runs
     * every tick, and the heartbeat uses its configured interval as both its first delay and its
     * period.
     */
    public void start() {
        if (running) return;
        running = true;
        refreshQueueTick = 0L;
        refreshQueueTask = Bukkit.getScheduler().runTaskTimer(plugin, this::processRefreshQueue, 1L, 1L);

        long heartbeatInterval = plugin.getConfigManager().getPassiveHeartbeatIntervalTicks();
        heartbeatTask = Bukkit.getScheduler().runTaskTimer(
                plugin,
                this::queueTrackedPlayersForHeartbeat,
                heartbeatInterval,
                heartbeatInterval
        );
    }

    /**
     * The tasks are cancelled before cleanup so that no refresh can re-apply effects while they
     * are being removed.
     */
    public void stop() {
        running = false;
        if (heartbeatTask != null) {
            heartbeatTask.cancel();
            heartbeatTask = null;
        }
        if (refreshQueueTask != null) {
            refreshQueueTask.cancel();
            refreshQueueTask = null;
        }

        // This must run before the maps are cleared, because restoring displaced external effects
        // reads replacedExternalEffects.
        for (Player player : Bukkit.getOnlinePlayers()) {
            cleanupPlayerEffects(player);
        }

        trackedPlayers.clear();
        appliedPassiveEffects.clear();
        replacedExternalEffects.clear();
        refreshQueue.clear();
        queuedRefreshes.clear();
        delayedRefreshDueTicks.clear();
        movementRefreshNotBeforeTicks.clear();
        passiveMarkerCache.clear();
        refreshQueueTick = 0L;
    }

    /** Recalculate a player's active passive talisman effects immediately. */
    public void updatePlayerEffects(Player player) {
        // Dead players are left alone. The death and respawn handlers reset their state.
        if (player == null || !player.isOnline() || player.isDead()) {
            return;
        }

        UUID playerId = player.getUniqueId();
        // Sources are collected before the rules check so a blocked player with talismans can stay
        // tracked.
        List<PassiveSource> passiveSources = collectPassiveSources(player);
        // When the PASSIVE action is refused, every owned effect is removed and any displaced
        // external effects are restored. The player stays tracked so the heartbeat re-applies
        // effects once the rules allow it again.
        if (!plugin.getRulesService().isActionAllowed(player, TalismanAction.PASSIVE)) {
            cleanupPlayerEffects(player);
            if (!passiveSources.isEmpty()) {
                trackedPlayers.add(playerId);
            }
            return;
        }

        // expectedEffects holds every type from an allowed, matching effect. bestSettings keeps
        // one effect per type with the highest amplifier, and on a tie the first one found wins.
        // For example, SPEED 0 from a helmet and SPEED 1 from an inventory talisman result in
        // SPEED 1.
        Set<PotionEffectType> expectedEffects = new HashSet<>();
        Map<PotionEffectType, TalismanEffect> bestSettings = new HashMap<>();

        for (PassiveSource source : passiveSources) {
            Talisman talisman = source.talisman();
            if (!plugin.getRulesService().isTalismanAllowed(player, talisman)) {
                continue;
            }

            for (TalismanEffect effect : talisman.getEffects()) {
                if (!matchesSource(effect, source)) {
                    continue;
                }

                expectedEffects.add(effect.getType());
                TalismanEffect previous = bestSettings.get(effect.getType());
                if (previous == null || effect.getAmplifier() > previous.getAmplifier()) {
                    bestSettings.put(effect.getType(), effect);
                }
            }
        }

        // Stale types are removed first so their displaced external effects come back before new
        // effects are applied.
        removeNoLongerExpectedEffects(player, playerId, expectedEffects);

        for (TalismanEffect effect : bestSettings.values()) {
            applySpecificEffect(player, effect);
        }

        // The marker is written last so it encodes exactly what applySpecificEffect recorded.
        writePassiveMarker(player);

        // Tracking stops only when no talisman sources exist at all. Players whose talismans are
        // all refused by the rules stay tracked.
        if (expectedEffects.isEmpty() && passiveSources.isEmpty()) {
            trackedPlayers.remove(playerId);
        } else {
            trackedPlayers.add(playerId);
        }
    }

    /**
     * Inventory sources only count effects flagged for the inventory slot. Equipment sources count
     * only effects that accept that particular slot.
     */
    private boolean matchesSource(TalismanEffect effect, PassiveSource source) {
        if (source.inventory()) {
            return effect.isInventorySlot();
        }
        return effect.appliesToEquipmentSlot(source.equipmentSlot());
    }

    private List<PassiveSource> collectPassiveSources(Player player) {
        List<PassiveSource> sources = new ArrayList<>();
        if (player == null || player.getInventory() == null) {
            return sources;
        }

        // Slots the inventory rejects throw IllegalArgumentException and are skipped, so each
        // remaining slot gives at most one equipment source.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            try {
                ItemStack item = player.getInventory().getItem(slot);
                Talisman talisman = manager.getFromItem(item);
                if (talisman != null) {
                    sources.add(new PassiveSource(talisman, slot, false));
                }
            } catch (IllegalArgumentException ignored) {
                // Skip slots the player inventory does not support.
            }
        }

        // Storage contents include the hotbar, so a held talisman can also become an inventory
        // source. Copies with the same id, compared case-insensitively, count once, and talismans
        // without inventory effects are skipped.
        Set<String> inventoryTalismanIds = new HashSet<>();
        for (ItemStack item : player.getInventory().getStorageContents()) {
            Talisman talisman = manager.getFromItem(item);
            if (talisman == null || !hasInventoryPassiveEffect(talisman) || !inventoryTalismanIds.add(talisman.getId().toLowerCase(Locale.ROOT))) {
                continue;
            }
            sources.add(new PassiveSource(talisman, null, true));
        }

        return sources;
    }

    private boolean hasInventoryPassiveEffect(Talisman talisman) {
        if (talisman == null || talisman.getEffects().isEmpty()) {
            return false;
        }
        for (TalismanEffect effect : talisman.getEffects()) {
            if (effect.isInventorySlot()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each previously applied type that is no longer expected is removed and its record dropped.
     * The effect itself is removed only if it still looks owned. A map left empty is removed so
     * later lookups see null.
     */
    private void removeNoLongerExpectedEffects(Player player, UUID playerId, Set<PotionEffectType> expectedEffects) {
        Map<PotionEffectType, PassiveEffectSignature> previousApplied = appliedPassiveEffects.get(playerId);
        if (previousApplied == null) return;

        Iterator<Map.Entry<PotionEffectType, PassiveEffectSignature>> iterator = previousApplied.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<PotionEffectType, PassiveEffectSignature> entry = iterator.next();
            if (!expectedEffects.contains(entry.getKey())) {
                removePassiveEffectIfOwned(player, entry.getKey(), entry.getValue(), true);
                iterator.remove();
            }
        }

        if (previousApplied.isEmpty()) {
            appliedPassiveEffects.remove(playerId);
        }
    }

    /**
     * Ownership means the current effect has the recorded amplifier and an infinite duration. An
     * owned effect that already matches is kept, and any other owned effect is removed, the
     * external effect it displaced restored, and then re-added. An external effect is kept if it
     * is stronger, or equal in strength and infinite.
     * Otherwise it is remembered and overridden. For example, an external SPEED 0 with 600 ticks
     * left under a SPEED 1 talisman is stored, then replaced by an infinite SPEED 1.
     */
    private void applySpecificEffect(Player player, TalismanEffect effect) {
        PotionEffectType type = effect.getType();
        PotionEffect current = player.getPotionEffect(type);
        PassiveEffectSignature expected = PassiveEffectSignature.from(effect);
        UUID uuid = player.getUniqueId();
        Map<PotionEffectType, PassiveEffectSignature> applied = appliedPassiveEffects.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>());
        PassiveEffectSignature lastApplied = applied.get(type);

        // Ownership is inferred, not tagged, so an external infinite effect with the recorded
        // amplifier also counts as owned.
        boolean pluginOwnsCurrent = lastApplied != null && lastApplied.owns(current);
        if (pluginOwnsCurrent) {
            if (expected.equals(lastApplied) && expected.matches(current)) {
                return;
            }
            player.removePotionEffect(type);
            applied.remove(type);
            restoreExternalEffect(player, type);
            current = player.getPotionEffect(type);
        }

        if (current != null) {
            boolean externalIsBetter = current.getAmplifier() > expected.amplifier();
            // An equal-strength external effect that is timed rather than infinite is overridden
            // and stored for later restoration.
            boolean externalIsSameInfinite = current.getAmplifier() == expected.amplifier() && current.getDuration() == PASSIVE_EFFECT_DURATION_TICKS;
            if (externalIsBetter || externalIsSameInfinite) {
                return;
            }
            rememberExternalEffect(player, type, current);
        }

        boolean appliedNow = player.addPotionEffect(new PotionEffect(
                type,
                PASSIVE_EFFECT_DURATION_TICKS,
                expected.amplifier(),
                expected.ambient(),
                expected.particles(),
                expected.icon()
        ));
        // Ownership is recorded only when the add succeeds, so a rejected add leaves no record and
        // is retried on the next refresh.
        if (appliedNow) {
            applied.put(type, expected);
        }
    }

    /**
     * If the effect no longer looks owned (for example, it was cleared by milk or replaced by
     * another source), the stored external effect is discarded rather than restored, so whatever
     * is active now is not overwritten.
     */
    private void removePassiveEffectIfOwned(Player player, PotionEffectType type, PassiveEffectSignature lastApplied, boolean restoreExternal) {
        PotionEffect current = player.getPotionEffect(type);
        if (lastApplied == null || !lastApplied.owns(current)) {
            if (restoreExternal) discardExternalEffect(player, type);
            return;
        }

        player.removePotionEffect(type);

        if (restoreExternal) {
            restoreExternalEffect(player, type);
        }
    }

    /** Queue a forced recalculation. Never runs full inventory scans directly from event code. */
    public void queueRefresh(Player player) {
        if (player == null) return;
        enqueueRefresh(player.getUniqueId());
    }

    /** Queue a refresh for all online players. */
    public void queueRefreshAllOnlinePlayers() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            enqueueRefresh(player.getUniqueId());
        }
    }

    /**
     * Refreshes are dropped while the handler is stopped. A player already waiting in the queue is
     * not added again.
     */
    private void enqueueRefresh(UUID uuid) {
        if (!running || uuid == null) return;
        if (queuedRefreshes.add(uuid)) {
            refreshQueue.add(uuid);
        }
    }

    private void queueTrackedPlayersForHeartbeat() {
        if (!running) return;
        // The loop works on a copy because clearTracking removes entries from trackedPlayers
        // during iteration.
        for (UUID uuid : new HashSet<>(trackedPlayers)) {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null || !player.isOnline()) {
                clearTracking(uuid);
                continue;
            }
            enqueueRefresh(uuid);
        }
    }

    /**
     * Due delayed refreshes are moved into the queue before draining, so a refresh due this tick
     * runs this tick. At most the configured budget of entries is polled per tick, and stale
     * entries still use up budget. A budget of zero or less processes nothing.
     */
    private void processRefreshQueue() {
        if (!running) return;
        refreshQueueTick++;
        flushDelayedRefreshes();

        int budget = plugin.getConfigManager().getPassiveRefreshesPerTick();
        while (budget-- > 0) {
            UUID uuid = refreshQueue.poll();
            if (uuid == null) break;
            if (!queuedRefreshes.remove(uuid)) continue;

            Player player = Bukkit.getPlayer(uuid);
            if (player == null || !player.isOnline()) {
                clearTracking(uuid);
                continue;
            }
            updatePlayerEffects(player);
        }
    }

    private void flushDelayedRefreshes() {
        if (delayedRefreshDueTicks.isEmpty()) return;

        for (Map.Entry<UUID, Long> entry : delayedRefreshDueTicks.entrySet()) {
            UUID uuid = entry.getKey();
            Long dueTick = entry.getValue();
            // The two-argument remove only succeeds if the value is unchanged, so a due tick
            // merged in meanwhile is not lost.
            if (dueTick != null && dueTick <= refreshQueueTick && delayedRefreshDueTicks.remove(uuid, dueTick)) {
                enqueueRefresh(uuid);
            }
        }
    }

    /**
     * An immediate enqueue still runs on the queue task's next pass, never inside the event
     * itself.
     */
    private void scheduleUpdate(Player player) {
        queueRefresh(player);
    }

    /** Queue a refresh after a short delay without creating a spawned Bukkit task. Same-player updates are coalesced to the earliest due tick. */
    private void scheduleUpdateLater(Player player, long ticks) {
        if (!running || player == null) {
            return;
        }

        if (ticks <= 0L) {
            queueRefresh(player);
            return;
        }

        UUID uuid = player.getUniqueId();
        // Example: with the counter at 100 and ticks set to 1, the refresh is due at 101. It is
        // flushed and processed on the next pass. An existing entry due at 105 would be lowered to
        // 101 by the min merge.
        long dueTick = refreshQueueTick + Math.max(1L, ticks);
        delayedRefreshDueTicks.merge(uuid, dueTick, Math::min);
    }

    /**
     * Returns whether a refresh was scheduled. Example: with an interval of 20 and the counter at
     * 50, further moves are ignored until the counter reaches 70.
     */
    private boolean scheduleMovementRefresh(Player player) {
        if (!running || player == null) {
            return false;
        }

        UUID uuid = player.getUniqueId();
        long now = refreshQueueTick;
        long minimumInterval = plugin.getConfigManager().getPassiveMovementRefreshIntervalTicks();
        Long notBefore = movementRefreshNotBeforeTicks.get(uuid);

        if (notBefore != null && now < notBefore) {
            return false;
        }

        movementRefreshNotBeforeTicks.put(uuid, now + minimumInterval);
        scheduleUpdateLater(player, 1L);
        return true;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The 10-tick Bukkit delay runs the stale-effect purge and the first refresh after the
        // join finishes. The lambda checks again that the player is still online.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!running || !player.isOnline()) return;
            purgeStaleInfinitePassiveEffects(player);
            queueRefresh(player);
        }, 10L);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Quitting restores displaced external effects and removes the marker, so nothing owned
        // remains stored on the player.
        cleanupPlayerEffects(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemHeldChange(PlayerItemHeldEvent event) {
        // The delay of one tick lets the new held slot become current before sources are
        // collected.
        scheduleUpdateLater(event.getPlayer(), 1L);
    }

    @EventHandler
    public void onHandSwap(PlayerSwapHandItemsEvent event) {
        scheduleUpdate(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) return;

        // Only moves that change the block or the world count. Worlds are compared by reference.
        if (from.getWorld() == to.getWorld()
                && from.getBlockX() == to.getBlockX()
                && from.getBlockY() == to.getBlockY()
                && from.getBlockZ() == to.getBlockZ()) {
            return;
        }

        scheduleMovementRefresh(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        // Clearing the throttle makes sure the world change itself is never suppressed by an
        // earlier move.
        movementRefreshNotBeforeTicks.remove(event.getPlayer().getUniqueId());
        scheduleUpdateLater(event.getPlayer(), 1L);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameModeChange(PlayerGameModeChangeEvent event) {
        scheduleUpdateLater(event.getPlayer(), 1L);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (canChangePlayerPassiveInventory(event)) {
            scheduleUpdate(player);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (dragTouchesPlayerInventory(event)) {
            scheduleUpdate(player);
        }
    }

    private boolean canChangePlayerPassiveInventory(InventoryClickEvent event) {
        // In a view, raw slots at or above the top inventory's size belong to the player's own
        // inventory.
        int rawSlot = event.getRawSlot();
        int topSize = event.getView().getTopInventory().getSize();

        // Clicks in the player's own inventory.
        if (rawSlot >= topSize) return true;

        InventoryAction action = event.getAction();
        // Shift-clicks, hotbar swaps and cursor collection can move items into the player's
        // inventory even when the clicked slot is in the top inventory.
        if (event.isShiftClick()
                || action == InventoryAction.MOVE_TO_OTHER_INVENTORY
                || action == InventoryAction.HOTBAR_SWAP
                || action == InventoryAction.COLLECT_TO_CURSOR) {
            return true;
        }

        // In the player's own crafting view, any click on a top slot counts as a change.
        return event.getView().getTopInventory().getType() == InventoryType.CRAFTING && rawSlot >= 0;
    }

    private boolean dragTouchesPlayerInventory(InventoryDragEvent event) {
        int topSize = event.getView().getTopInventory().getSize();
        // A drag counts if any of its slots lies in the player's inventory. Drags wholly inside
        // the top inventory are ignored.
        for (int rawSlot : event.getRawSlots()) {
            if (rawSlot >= topSize) return true;
        }
        return false;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent event) {
        // The close event runs for every view and has no cancellation, so the refresh is always
        // queued.
        if (event.getPlayer() instanceof Player player) {
            scheduleUpdate(player);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDrop(PlayerDropItemEvent event) {
        scheduleUpdate(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerPickup(EntityPickupItemEvent event) {
        if (event.getEntity() instanceof Player player) {
            scheduleUpdate(player);
        }
    }

    /**
     * At LOWEST priority this runs before other death handlers. Owned effects are removed without
     * restoring external ones, and the player is tracked again, but updatePlayerEffects returns at
     * once for dead players.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        cleanupPlayerEffects(player, false);
        trackedPlayers.add(player.getUniqueId());
    }

    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        // One tick after respawn, stale in-memory records and the marker are dropped and a fresh
        // refresh is queued.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!running || !player.isOnline()) return;
            refreshAfterRespawn(player);
        }, 1L);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        // Milk can clear passive effects, so they are re-applied one tick later.
        if (event.getItem() != null && event.getItem().getType() == Material.MILK_BUCKET) {
            // Milk also clears the effects a talisman displaced, so none of them is restored later.
            replacedExternalEffects.remove(event.getPlayer().getUniqueId());
            scheduleUpdateLater(event.getPlayer(), 1L);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPotionEffectChange(EntityPotionEffectEvent event) {
        // The plugin's own additions also fire this event. The refresh that follows finds a
        // matching owned effect and returns without adding anything, so no loop forms.
        if (event.getEntity() instanceof Player player) {
            scheduleUpdateLater(player, 1L);
        }
    }

    public void cleanupPlayerEffects(Player player) {
        cleanupPlayerEffects(player, true);
    }

    /**
     * Pending refreshes are cancelled first. Effects are then removed from the in-memory record,
     * and then from the persistent marker, which also covers effects the memory no longer knows.
     * Finally the marker and stored external effects are dropped. With restoreExternal false,
     * displaced effects are discarded.
     */
    private void cleanupPlayerEffects(Player player, boolean restoreExternal) {
        if (player == null) return;
        UUID uuid = player.getUniqueId();

        queuedRefreshes.remove(uuid);
        delayedRefreshDueTicks.remove(uuid);
        movementRefreshNotBeforeTicks.remove(uuid);

        Map<PotionEffectType, PassiveEffectSignature> applied = appliedPassiveEffects.remove(uuid);
        if (applied != null) {
            for (Map.Entry<PotionEffectType, PassiveEffectSignature> entry : applied.entrySet()) {
                removePassiveEffectIfOwned(player, entry.getKey(), entry.getValue(), restoreExternal);
            }
        }

        removeMarkedPassiveEffects(player);
        clearPassiveMarker(player);
        replacedExternalEffects.remove(uuid);
        trackedPlayers.remove(uuid);
    }

    /**
     * Effects on the player are not touched here. Only the records are reset, so the queued
     * refresh applies everything from scratch.
     */
    private void refreshAfterRespawn(Player player) {
        clearTracking(player.getUniqueId());
        clearPassiveMarker(player);
        queueRefresh(player);
    }

    /**
     * Unlike cleanupPlayerEffects, this changes no effects and no persistent data. It also removes
     * the UUID from refreshQueue itself, which scans the queue.
     */
    private void clearTracking(UUID uuid) {
        appliedPassiveEffects.remove(uuid);
        replacedExternalEffects.remove(uuid);
        trackedPlayers.remove(uuid);
        queuedRefreshes.remove(uuid);
        delayedRefreshDueTicks.remove(uuid);
        movementRefreshNotBeforeTicks.remove(uuid);
        refreshQueue.remove(uuid);
        passiveMarkerCache.remove(uuid);
    }

    private void writePassiveMarker(Player player) {
        Map<PotionEffectType, PassiveEffectSignature> applied = appliedPassiveEffects.get(player.getUniqueId());
        if (applied == null || applied.isEmpty()) {
            clearPassiveMarker(player);
            return;
        }

        // Entries are sorted by effect key so the same set always encodes to the same string.
        // Example: "minecraft:speed|1,false,true,true;minecraft:strength|0,true,false,true".
        List<Map.Entry<PotionEffectType, PassiveEffectSignature>> entries = new ArrayList<>(applied.entrySet());
        entries.sort(Comparator.comparing(entry -> effectKey(entry.getKey())));

        StringBuilder encoded = new StringBuilder();
        for (Map.Entry<PotionEffectType, PassiveEffectSignature> entry : entries) {
            if (encoded.length() > 0) encoded.append(';');
            encoded.append(effectKey(entry.getKey())).append('|').append(entry.getValue().encode());
        }

        UUID uuid = player.getUniqueId();
        String next = encoded.toString();
        String cached = passiveMarkerCache.get(uuid);
        // A cache hit skips the persistent data read. Otherwise the container is written only when
        // its stored value differs.
        if (next.equals(cached)) {
            return;
        }

        String stored = player.getPersistentDataContainer().get(passiveEffectsKey, PersistentDataType.STRING);
        if (!next.equals(stored)) {
            player.getPersistentDataContainer().set(passiveEffectsKey, PersistentDataType.STRING, next);
        }
        passiveMarkerCache.put(uuid, next);
    }

    private void clearPassiveMarker(Player player) {
        if (player == null) return;
        UUID uuid = player.getUniqueId();
        passiveMarkerCache.remove(uuid);
        // The cache is cleared even when no marker exists, so the next writePassiveMarker writes
        // again.
        if (player.getPersistentDataContainer().has(passiveEffectsKey, PersistentDataType.STRING)) {
            player.getPersistentDataContainer().remove(passiveEffectsKey);
        }
    }

    private void removeMarkedPassiveEffects(Player player) {
        String encoded = player.getPersistentDataContainer().get(passiveEffectsKey, PersistentDataType.STRING);
        if (encoded == null || encoded.isBlank()) return;

        // Malformed tokens and undecodable signatures are skipped. Only the first active effect
        // with the same key that still has the encoded amplifier and an infinite duration is
        // removed.
        for (String token : encoded.split(";")) {
            String[] parts = token.split("\\|", 2);
            if (parts.length != 2) continue;
            String effectKey = parts[0];
            PassiveEffectSignature signature = PassiveEffectSignature.decode(parts[1]);
            if (signature == null) continue;

            for (PotionEffect current : player.getActivePotionEffects()) {
                PotionEffectType type = current.getType();
                if (effectKey(type).equals(effectKey) && signature.owns(current)) {
                    player.removePotionEffect(type);
                    break;
                }
            }
        }
    }

    /**
     * A later capture replaces an earlier one: it can only happen once the external effect took
     * over from the talisman's, so it is the stronger of the two.
     */
    private void rememberExternalEffect(Player player, PotionEffectType type, PotionEffect current) {
        if (player == null || type == null || current == null) return;
        UUID uuid = player.getUniqueId();
        Map<PotionEffectType, StoredExternalEffect> stored = replacedExternalEffects.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>());
        stored.put(type, StoredExternalEffect.capture(current));
    }

    private void restoreExternalEffect(Player player, PotionEffectType type) {
        if (player == null || type == null) return;
        Map<PotionEffectType, StoredExternalEffect> stored = replacedExternalEffects.get(player.getUniqueId());
        if (stored == null) return;

        // The entry is consumed even if it has expired. Expired timed effects make toPotionEffect
        // return null and are not re-added.
        StoredExternalEffect external = stored.remove(type);
        if (stored.isEmpty()) {
            replacedExternalEffects.remove(player.getUniqueId());
        }
        if (external == null) return;

        PotionEffect restored = external.toPotionEffect();
        if (restored != null) {
            player.addPotionEffect(restored);
        }
    }

    /**
     * Drops the stored external effect without re-adding it, and removes the player's map once it
     * is empty.
     */
    private void discardExternalEffect(Player player, PotionEffectType type) {
        if (player == null || type == null) return;
        UUID uuid = player.getUniqueId();
        Map<PotionEffectType, StoredExternalEffect> stored = replacedExternalEffects.get(uuid);
        if (stored == null) return;
        stored.remove(type);
        if (stored.isEmpty()) {
            replacedExternalEffects.remove(uuid);
        }
    }

    /**
     * Removes infinite effects of any configured talisman effect type that no current talisman provides.
     * Timed effects are left alone.
     */
    private void purgeStaleInfinitePassiveEffects(Player player) {
        if (player == null || !player.isOnline()) return;

        // First remove the effects recorded in the plugin-owned marker.
        removeMarkedPassiveEffects(player);
        clearPassiveMarker(player);

        // Effects listed in the marker are always removed, but the broader purge can be turned
        // off. A missing or unreadable setting counts as true.
        if (!getBoolean("passiveEffects.cleanup.purgeStaleInfiniteOnJoin", true)) return;

        Set<PotionEffectType> possibleTalismanEffects = collectConfiguredPassiveTypes();
        if (possibleTalismanEffects.isEmpty()) return;

        Set<PotionEffectType> expectedNow = collectExpectedPassiveTypes(player);
        // The copy guards the loop against removals. Only infinite effects of a type some talisman
        // defines, and which the player's current talismans do not provide, are removed, whatever
        // their source.
        for (PotionEffect current : new HashSet<>(player.getActivePotionEffects())) {
            PotionEffectType type = current.getType();
            if (current.getDuration() != PASSIVE_EFFECT_DURATION_TICKS) continue;
            if (!possibleTalismanEffects.contains(type)) continue;
            if (expectedNow.contains(type)) continue;
            player.removePotionEffect(type);
        }
    }

    /**
     * Collects every type defined by any loaded talisman, regardless of slot, so the purge covers
     * all types a talisman could have added.
     */
    private Set<PotionEffectType> collectConfiguredPassiveTypes() {
        Set<PotionEffectType> types = new HashSet<>();
        for (Talisman talisman : manager.getTalismans().values()) {
            for (TalismanEffect effect : talisman.getEffects()) {
                types.add(effect.getType());
            }
        }
        return types;
    }

    /**
     * Uses the same selection as updatePlayerEffects, including both rules checks, but records
     * only types without choosing amplifiers.
     */
    private Set<PotionEffectType> collectExpectedPassiveTypes(Player player) {
        Set<PotionEffectType> expected = new HashSet<>();
        if (!plugin.getRulesService().isActionAllowed(player, TalismanAction.PASSIVE)) {
            return expected;
        }

        for (PassiveSource source : collectPassiveSources(player)) {
            Talisman talisman = source.talisman();
            if (!plugin.getRulesService().isTalismanAllowed(player, talisman)) {
                continue;
            }

            for (TalismanEffect effect : talisman.getEffects()) {
                if (matchesSource(effect, source)) {
                    expected.add(effect.getType());
                }
            }
        }
        return expected;
    }

    /**
     * Any failure, including a missing file or a value of the wrong type, returns the fallback.
     */
    private boolean getBoolean(String path, boolean fallback) {
        try {
            Config root = plugin.getConfigHandler().getConfig("config.conf");
            if (root == null || !root.hasPath(path)) return fallback;
            return root.getBoolean(path);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Normally gives the namespaced key string, such as "minecraft:speed". This same format must
     * match both when the marker is written and when it is read.
     */
    private String effectKey(PotionEffectType type) {
        if (type == null) return "unknown";
        try {
            return type.getKey().toString();
        } catch (Throwable ignored) {
            return type.toString().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * equipmentSlot is null for inventory sources, and matchesSource checks inventory first, so
     * the null is never passed on.
     */
    private record PassiveSource(Talisman talisman, EquipmentSlot equipmentSlot, boolean inventory) {
    }

    /**
     * Timed durations are converted to wall-clock expiry at 50 ms per tick, so time spent hidden
     * still counts down. Example: 600 ticks are stored as now plus 30,000 ms. If 12,340 ms remain
     * at restore, the effect comes back with 246 ticks, and never with fewer than 1.
     */
    private record StoredExternalEffect(PotionEffect effect, long expireAtMillis, boolean infinite) {
        static StoredExternalEffect capture(PotionEffect effect) {
            boolean infinite = effect.getDuration() == PASSIVE_EFFECT_DURATION_TICKS;
            long expires = infinite ? Long.MAX_VALUE : System.currentTimeMillis() + (Math.max(0, effect.getDuration()) * 50L);
            return new StoredExternalEffect(effect, expires, infinite);
        }

        PotionEffect toPotionEffect() {
            int duration;
            if (infinite) {
                duration = PASSIVE_EFFECT_DURATION_TICKS;
            } else {
                long remainingMillis = expireAtMillis - System.currentTimeMillis();
                if (remainingMillis <= 0L) return null;
                duration = Math.max(1, (int) (remainingMillis / 50L));
            }

            return new PotionEffect(
                    effect.getType(),
                    duration,
                    effect.getAmplifier(),
                    effect.isAmbient(),
                    effect.hasParticles(),
                    effect.hasIcon()
            );
        }
    }

    /**
     * matches compares every flag, but owns checks only the amplifier and infinite duration. An
     * owned effect with different ambient, particle or icon flags is therefore still owned, and
     * applySpecificEffect replaces it.
     */
    record PassiveEffectSignature(int amplifier, boolean ambient, boolean particles, boolean icon) {
        static PassiveEffectSignature from(TalismanEffect effect) {
            return new PassiveEffectSignature(
                    effect.getAmplifier(),
                    effect.isAmbient(),
                    effect.hasParticles(),
                    effect.hasIcon()
            );
        }

        boolean matches(PotionEffect current) {
            return current != null && matches(
                    current.getAmplifier(),
                    current.getDuration(),
                    current.isAmbient(),
                    current.hasParticles(),
                    current.hasIcon()
            );
        }

        boolean matches(int currentAmplifier, int currentDuration, boolean currentAmbient, boolean currentParticles, boolean currentIcon) {
            return owns(currentAmplifier, currentDuration)
                    && currentAmbient == ambient
                    && currentParticles == particles
                    && currentIcon == icon;
        }

        boolean owns(PotionEffect current) {
            return current != null && owns(current.getAmplifier(), current.getDuration());
        }

        boolean owns(int currentAmplifier, int currentDuration) {
            return currentAmplifier == amplifier && currentDuration == PASSIVE_EFFECT_DURATION_TICKS;
        }

        /**
         * Fields are joined with commas, for example "1,false,true,true". No field can contain
         * ',', '|' or ';', so the marker format stays parseable.
         */
        String encode() {
            return amplifier + "," + ambient + "," + particles + "," + icon;
        }

        /**
         * Exactly four parts are required. A bad amplifier yields null, while any boolean text
         * other than "true" (in any case) reads as false.
         */
        static PassiveEffectSignature decode(String raw) {
            if (raw == null || raw.isBlank()) return null;
            String[] parts = raw.split(",");
            if (parts.length != 4) return null;

            try {
                return new PassiveEffectSignature(
                        Integer.parseInt(parts[0]),
                        Boolean.parseBoolean(parts[1]),
                        Boolean.parseBoolean(parts[2]),
                        Boolean.parseBoolean(parts[3])
                );
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
    }
}
