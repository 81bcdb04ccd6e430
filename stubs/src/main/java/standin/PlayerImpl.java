// Stand-in for the Paper server: a player; its public non-API methods are the actions tests drive.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.*;
import net.kyori.adventure.text.Component;
import org.bukkit.*;
import org.bukkit.entity.*;
import org.bukkit.event.*;
import org.bukkit.event.entity.*;
import org.bukkit.event.entity.EntityPotionEffectEvent.Cause;
import org.bukkit.event.inventory.*;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;
import org.bukkit.persistence.PersistentDataContainer;
import standin.EntityImpl.*;
import standin.item.DataContainer;

public final class PlayerImpl extends LivingImpl implements Player {
    private final String name;
    private final Inv.PlayerInv inventory = new Inv.PlayerInv(this);
    private final Inv enderChest = new Inv(this, 27, InventoryType.ENDER_CHEST);
    private final Inv crafting = new Inv(this, 5, InventoryType.CRAFTING);
    private final PersistentDataContainer data;
    private final Set<String> permissions = new HashSet<>();
    private ItemStack cursor;
    private View view = new View(crafting);
    private GameMode mode = GameMode.SURVIVAL;
    private int level;
    boolean online = true, dead;

    /** A player joining; one who was here before keeps their saved state. */
    PlayerImpl(ServerImpl server, String name, PlayerImpl old) {
        super(server, old != null ? old.location : spawn(server), UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
        added = true;
        data = old != null ? old.data : new DataContainer();
        if (old != null) {
            inventory.setContents(old.inventory.getContents());
            inventory.held = old.inventory.held;
            enderChest.setContents(old.enderChest.getContents());
            effects.putAll(old.effects);
            permissions.addAll(old.permissions);
            mode = old.mode;
            level = old.level;
        }
    }

    private static Location spawn(ServerImpl server) { return new Location(server.getWorld("world"), 0.5, 64, 0.5); }

    private boolean ok(Event event) {
        server.call(event);
        return !(event instanceof Cancellable c && c.isCancelled());
    }

    public String getName() { return name; }
    public boolean isOnline() { return online; }
    public boolean isValid() { return online && !dead; }
    public boolean isDead() { return dead; }
    public PlayerInventory getInventory() { return inventory; }
    public EntityEquipment getEquipment() { return inventory; }
    public Inventory getEnderChest() { return enderChest; }
    public ItemStack getItemOnCursor() { return Inv.orAir(cursor); }
    public void setItemOnCursor(ItemStack item) { cursor = Inv.copy(item); }
    public InventoryView getOpenInventory() { return view; }
    public GameMode getGameMode() { return mode; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    /**
     * Only granted names count here; Paper also honours op status and permission defaults, such as
     * those declared in plugin.yml.
     */
    public boolean hasPermission(String permission) { return permissions.contains(permission); }
    public void sendMessage(Component message) { server.print("[to " + name + "] " + ServerImpl.plain(message)); }

    public void setGameMode(GameMode mode) {
        if (mode != this.mode && ok(new PlayerGameModeChangeEvent(this, mode))) this.mode = mode;
    }

    /**
     * No InventoryOpenEvent fires here, unlike Paper, so opening cannot be cancelled.
     */
    public InventoryView openInventory(Inventory top) {
        if (view.top != crafting) closeInventory();
        view = new View(top);
        return view;
    }

    public void closeInventory() {
        server.call(new InventoryCloseEvent(view));
        view = new View(crafting);
    }

    /**
     * No PlayerTeleportEvent fires here, unlike Paper, so a listener cannot cancel or redirect the
     * teleport.
     */
    public boolean teleport(Location to) {
        World from = getWorld();
        super.teleport(to);
        if (from != to.getWorld()) server.call(new PlayerChangedWorldEvent(this, from));
        return true;
    }

    /** Gives permissions (a player has none by default). */
    public void grant(String... names) { permissions.addAll(List.of(names)); }

    /** Picks hotbar slot 0..8 (PlayerItemHeldEvent). */
    public boolean hold(int slot) {
        boolean ok = ok(new PlayerItemHeldEvent(this, inventory.held, slot));
        if (ok) inventory.setHeldItemSlot(slot);
        return ok;
    }

    /** Swaps the hands' items (PlayerSwapHandItemsEvent). */
    public boolean swapHands() {
        PlayerSwapHandItemsEvent event = new PlayerSwapHandItemsEvent(this, inventory.getItemInOffHand(), inventory.getItemInMainHand());
        if (!ok(event)) return false;
        inventory.setItemInMainHand(event.getMainHandItem());
        inventory.setItemInOffHand(event.getOffHandItem());
        return true;
    }

    /** Walks within the world (PlayerMoveEvent); another world means a teleport. */
    public boolean moveTo(Location to) {
        if (to.getWorld() != getWorld()) return teleport(to);
        // A destination a listener sets on the event is ignored here; Paper moves the player to
        // the event's new location.
        return ok(new PlayerMoveEvent(this, getLocation(), to.clone())) && super.teleport(to);
    }

    /** Dies (PlayerDeathEvent): the inventory drops, the effects are cleared. */
    public void die() {
        if (dead) return;
        dead = true;
        health = 0;
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack s : inventory.getContents()) if (s != null) drops.add(s);
        PlayerDeathEvent event = new PlayerDeathEvent(this, drops);
        server.call(event);
        // The event's keep-inventory and new-level settings are not read here: the inventory is
        // always cleared and the level kept, unlike Paper.
        inventory.clear();
        for (ItemStack s : event.getDrops()) getWorld().dropItem(location, s);
        clearEffects(Cause.DEATH);
    }

    /** Respawns in "world" (PlayerRespawnEvent). */
    public void respawn() {
        if (!dead) return;
        dead = false;
        health = 20;
        PlayerRespawnEvent event = new PlayerRespawnEvent(this, spawn(server));
        server.call(event);
        teleport(event.getRespawnLocation());
    }

    /** Drops a slot's stack (PlayerDropItemEvent, ItemSpawnEvent); null when nothing dropped. */
    public Item drop(int slot) {
        ItemStack stack = inventory.getItem(slot);
        if (stack == null) return null;
        inventory.setItem(slot, null);
        ItemImpl item = new ItemImpl(server, location, stack);
        if (!ok(new PlayerDropItemEvent(this, item))) {
            inventory.setItem(slot, stack);
            return null;
        }
        ((WorldImpl) getWorld()).add(item);
        return item;
    }

    /** Picks up an item entity (EntityPickupItemEvent). */
    public boolean pickup(Item item) {
        // The event's remaining count is always 0 here, where Paper passes how many items won't
        // fit.
        if (!item.isValid() || !ok(new EntityPickupItemEvent(this, item, 0))) return false;
        Map<Integer, ItemStack> left = inventory.addItem(item.getItemStack());
        if (left.isEmpty()) item.remove();
        else item.setItemStack(left.get(0));
        return true;
    }

    /** Eats or drinks an item (PlayerItemConsumeEvent); milk clears the effects. */
    public boolean consume(ItemStack item) {
        // Apart from milk nothing happens here: the item is not used up and food or potions give
        // nothing, unlike Paper.
        if (!ok(new PlayerItemConsumeEvent(this, item))) return false;
        if (item.getType() == Material.MILK_BUCKET) clearEffects(Cause.MILK);
        return true;
    }

    /**
     * A click (InventoryClickEvent) on a raw slot: top slots first, then player slot = raw - top size. PICKUP_ALL,
     * PLACE_ALL / SWAP_WITH_CURSOR, MOVE_TO_OTHER_INVENTORY and HOTBAR_SWAP (with the held slot) move items.
     */
    public boolean click(int rawSlot, InventoryAction action, boolean shift) {
        if (!ok(new InventoryClickEvent(view, rawSlot, action, shift))) return false;
        Inventory in = invAt(rawSlot), top = view.top;
        int i = slotAt(rawSlot);
        ItemStack here = in.getItem(i);
        switch (action) {
            case PICKUP_ALL -> {
                cursor = here;
                in.setItem(i, null);
            }
            // Placing onto a similar stack overwrites it here and moves the old stack to the
            // cursor; vanilla merges them.
            case PLACE_ALL, SWAP_WITH_CURSOR -> {
                in.setItem(i, cursor);
                cursor = here;
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                if (here == null) break;
                in.setItem(i, null);
                Inventory other = in == inventory && top.getType() != InventoryType.CRAFTING ? top : inventory;
                Map<Integer, ItemStack> left = other.addItem(here);
                if (!left.isEmpty()) in.setItem(i, left.get(0));
            }
            case HOTBAR_SWAP -> {
                in.setItem(i, inventory.getItem(inventory.held));
                inventory.setItem(inventory.held, here);
            }
            default -> { }
        }
        return true;
    }

    /** Drags the cursor over raw slots (InventoryDragEvent), sharing it evenly among the empty ones. */
    public boolean drag(Set<Integer> rawSlots) {
        if (!ok(new InventoryDragEvent(view, rawSlots))) return false;
        if (cursor == null) return true;
        int each = cursor.getAmount() / rawSlots.size(), left = cursor.getAmount();
        for (int raw : rawSlots) {
            if (each == 0 || invAt(raw).getItem(slotAt(raw)) != null) continue;
            ItemStack part = cursor.clone();
            part.setAmount(each);
            invAt(raw).setItem(slotAt(raw), part);
            left -= each;
        }
        if (left > 0) cursor.setAmount(left);
        else cursor = null;
        return true;
    }

    private Inventory invAt(int raw) { return raw < view.top.getSize() ? view.top : inventory; }
    private int slotAt(int raw) { return raw < view.top.getSize() ? raw : raw - view.top.getSize(); }

    private final class View implements InventoryView {
        private final Inventory top;

        View(Inventory top) { this.top = top; }

        public Inventory getTopInventory() { return top; }
        public HumanEntity getPlayer() { return PlayerImpl.this; }
    }
}
