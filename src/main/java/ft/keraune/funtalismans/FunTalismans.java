/*
 * Owns the plugin's managers and two refresh queues for talisman items that spread their work
 * across ticks. onEnable builds the config objects, rarities, talismans, rules and effects, then
 * registers the command and the dropped-item listener. Other classes reach the managers through
 * the getters. Open inventories wait in a deque that one repeating task walks a limited number of
 * slots per tick. Cursor refreshes wait in a map until the cursor item has stayed the same for a
 * configured number of ticks. Each task is started by the first request and cancelled once its
 * queue is empty, so a non-null task field means work is waiting.
 */
package ft.keraune.funtalismans;

import ft.keraune.funtalismans.commands.FunTalismansCommand;
import ft.keraune.funtalismans.config.ConfigHandler;
import ft.keraune.funtalismans.config.ConfigManager;
import ft.keraune.funtalismans.effects.EffectHandler;
import ft.keraune.funtalismans.listeners.DroppedTalismanListener;
import ft.keraune.funtalismans.manager.RarityManager;
import ft.keraune.funtalismans.manager.TalismanManager;
import ft.keraune.funtalismans.rules.RulesService;
import ft.keraune.funtalismans.rules.WorldGuardHook;
import ft.keraune.funtalismans.utils.ConsoleLog;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class FunTalismans extends JavaPlugin {

    private ConfigHandler configHandler;
    private ConfigManager configManager;
    private RarityManager rarityManager;
    private TalismanManager talismanManager;
    private RulesService rulesService;
    private EffectHandler effectHandler;

    /** Open inventories waiting for a slot-by-slot talisman refresh. */
    private final Deque<OpenInventoryRefresh> openInventoryRefreshes = new ArrayDeque<>();
    /**
     * Non-null only while the timer is scheduled; queueing checks it so that a single timer walks
     * the deque.
     */
    private BukkitTask openInventoryRefreshTask;
    /** Players whose cursor item is refreshed once it has stayed unchanged long enough. */
    private final Map<UUID, CursorRefresh> cursorRefreshes = new LinkedHashMap<>();
    private BukkitTask cursorRefreshTask;

    @Override
    public void onLoad() {
        // WorldGuard accepts new flags only while the server loads plug-ins.
        if (getServer().getPluginManager().getPlugin("WorldGuard") != null) {
            WorldGuardHook.registerFlags(this);
        }
    }

    @Override
    public void onEnable() {
        // The config objects are created first. TalismanLoader, for one, reads talismans.conf
        // through getConfigHandler() and needs the handler set.
        configHandler = new ConfigHandler(this);
        configManager = new ConfigManager(this);
        ConsoleLog.init(this);
        rarityManager = new RarityManager(this);
        talismanManager = new TalismanManager(this);
        talismanManager.loadTalismans();
        rulesService = new RulesService(this);
        effectHandler = new EffectHandler(this);
        effectHandler.start();

        getCommand("funtalismans").setExecutor(new FunTalismansCommand(this));
        getServer().getPluginManager().registerEvents(new DroppedTalismanListener(this), this);
        getLogger().info("Loaded " + talismanManager.getTalismanIds().size() + " talismans.");
    }

    @Override
    public void onDisable() {
        // Fields may still be null if onEnable stopped partway, hence the checks.
        if (effectHandler != null) {
            effectHandler.stop();
        }
        if (talismanManager != null) {
            talismanManager.shutdown();
        }
    }

    /**
     * Queues the top inventory that each online player has open, merchants excepted.
     */
    public void queueOpenTalismanInventoriesForRefresh(Set<String> targetIds) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            Inventory top = player.getOpenInventory().getTopInventory();
            if (top != null && top.getType() != InventoryType.MERCHANT) {
                queueOpenTalismanInventoryForRefresh(player, top, targetIds);
            }
        }
    }

    /**
     * An inventory already waiting is not queued twice, and nothing is queued past the configured
     * limit.
     */
    public void queueOpenTalismanInventoryForRefresh(Player player, Inventory inventory, Set<String> targetIds) {
        // A null player, a null inventory or a full queue ends the call with nothing queued.
        if (player == null || inventory == null
                || openInventoryRefreshes.size() >= configManager.getOpenContainerQueueLimit()) {
            return;
        }
        // The comparison is by identity. The same Inventory object counts as queued even when it
        // is requested with other target ids, and those new ids are not kept.
        for (OpenInventoryRefresh queued : openInventoryRefreshes) {
            if (queued.inventory == inventory) {
                return;
            }
        }
        openInventoryRefreshes.addLast(new OpenInventoryRefresh(player.getUniqueId(), inventory, targetIds));
        // Only the first request starts the one-tick timer; later requests are handled by it.
        if (openInventoryRefreshTask == null) {
            openInventoryRefreshTask = Bukkit.getScheduler().runTaskTimer(this, this::processOpenInventoryRefreshes, 1L, 1L);
        }
    }

    /**
     * Each tick works on at most the configured number of inventories and slots; an inventory cut
     * short by the slot budget resumes at its next slot on the following tick.
     */
    private void processOpenInventoryRefreshes() {
        int slots = configManager.getOpenContainerSlotsPerTick();
        int inventories = configManager.getInventoryRefreshesPerTick();
        // Example: with slots 100, inventories 2 and a queue holding a 54-slot and a 27-slot
        // chest, the first chest is finished and removed after 54 slots and the second after 27
        // more, leaving 19 slots unused. With slots 30, the first chest stops after 30 slots and
        // stays at the head for the next tick.
        while (inventories-- > 0 && slots > 0 && !openInventoryRefreshes.isEmpty()) {
            OpenInventoryRefresh refresh = openInventoryRefreshes.peekFirst();
            Player player = Bukkit.getPlayer(refresh.playerId);
            // A player who has gone offline skips the walk entirely.
            while (player != null && slots > 0 && refresh.nextSlot < refresh.inventory.getSize()) {
                talismanManager.updateInventorySlotTalismansQuietly(refresh.inventory, refresh.nextSlot++, player, refresh.targetIds);
                slots--;
            }
            // An entry leaves the queue only when its player is gone or every slot was visited.
            // Otherwise it stays first and resumes from nextSlot.
            if (player == null || refresh.nextSlot >= refresh.inventory.getSize()) {
                openInventoryRefreshes.removeFirst();
            }
        }
        // Clearing the field here is what lets the next queue call start a fresh timer.
        if (openInventoryRefreshes.isEmpty()) {
            openInventoryRefreshTask.cancel();
            openInventoryRefreshTask = null;
        }
    }

    /**
     * The cursor item is rebuilt only after it stayed unchanged for the configured number of ticks,
     * so an item the player is moving is not swapped under the cursor.
     */
    public void requestSafeTalismanCursorRefresh(Player player, Set<String> targetIds) {
        if (player == null) {
            return;
        }
        // The cursor is cloned so lastSeen is a separate snapshot to compare against. A new
        // CursorRefresh restarts stableTicks at zero.
        cursorRefreshes.put(player.getUniqueId(), new CursorRefresh(player.getItemOnCursor().clone(), targetIds));
        if (cursorRefreshTask == null) {
            cursorRefreshTask = Bukkit.getScheduler().runTaskTimer(this, this::processCursorRefreshes, 1L, 1L);
        }
    }

    /**
     * Each tick every waiting player is checked. Gone players are dropped, a changed cursor
     * restarts the count, and a cursor that has been stable long enough is refreshed while the
     * per-tick budget lasts.
     */
    private void processCursorRefreshes() {
        int budget = configManager.getCursorRefreshesPerTick();
        Iterator<Map.Entry<UUID, CursorRefresh>> iterator = cursorRefreshes.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, CursorRefresh> entry = iterator.next();
            CursorRefresh refresh = entry.getValue();
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player == null) {
                iterator.remove();
                continue;
            }
            ItemStack cursor = player.getItemOnCursor();
            if (!talismanManager.areItemsEqual(cursor, refresh.lastSeen)) {
                refresh.lastSeen = cursor.clone();
                refresh.stableTicks = 0;
                continue;
            }
            // Example with 3 stable ticks: after a request at tick 0 the count reaches 1, 2 and 3
            // on the following ticks, and the refresh runs on the third. stableTicks keeps rising
            // even when the budget is spent, so a deferred entry fires on the first tick that has
            // budget left.
            if (++refresh.stableTicks < configManager.getCursorRefreshStableTicks() || budget <= 0) {
                continue;
            }
            budget--;
            talismanManager.updateCursorTalismanQuietly(player, refresh.targetIds);
            // The entry is removed after one refresh, and that cursor is not watched further.
            iterator.remove();
        }
        if (cursorRefreshes.isEmpty()) {
            cursorRefreshTask.cancel();
            cursorRefreshTask = null;
        }
    }

    public ConfigHandler getConfigHandler() {
        return configHandler;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public RarityManager getRarityManager() {
        return rarityManager;
    }

    public TalismanManager getTalismanManager() {
        return talismanManager;
    }

    public RulesService getRulesService() {
        return rulesService;
    }

    public EffectHandler getEffectHandler() {
        return effectHandler;
    }

    /**
     * One queued inventory walk; nextSlot starts at 0 and only rises.
     */
    private static final class OpenInventoryRefresh {
        private final UUID playerId;
        private final Inventory inventory;
        private final Set<String> targetIds;
        private int nextSlot;

        private OpenInventoryRefresh(UUID playerId, Inventory inventory, Set<String> targetIds) {
            this.playerId = playerId;
            this.inventory = inventory;
            this.targetIds = targetIds;
        }
    }

    /**
     * A waiting cursor refresh: lastSeen is the latest cursor snapshot, and stableTicks counts the
     * ticks it has stayed equal.
     */
    private static final class CursorRefresh {
        private ItemStack lastSeen;
        private final Set<String> targetIds;
        private int stableTicks;

        private CursorRefresh(ItemStack lastSeen, Set<String> targetIds) {
            this.lastSeen = lastSeen;
            this.targetIds = targetIds;
        }
    }
}
