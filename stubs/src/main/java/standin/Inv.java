// Stand-in for the Paper server: an inventory; stored items are returned live, set items are copied.
package standin;

import java.util.*;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.*;

class Inv implements Inventory {
    final ItemStack[] items;
    private final InventoryType type;
    final InventoryHolder holder;
    /** Slots 0..storage-1 take addItem and make the storage contents. */
    private final int storage;

    Inv(InventoryHolder holder, int size, InventoryType type) { this(holder, size, type, size); }

    Inv(InventoryHolder holder, int size, InventoryType type, int storage) {
        items = new ItemStack[size];
        this.holder = holder;
        this.type = type;
        this.storage = storage;
    }

    static ItemStack copy(ItemStack s) { return s == null || s.getType().isAir() ? null : s.clone(); }
    static ItemStack orAir(ItemStack s) { return s == null ? new ItemStack(Material.AIR) : s; }

    public int getSize() { return items.length; }
    public ItemStack getItem(int index) { return items[index]; }
    public void setItem(int index, ItemStack item) { items[index] = copy(item); }
    public ItemStack[] getContents() { return items.clone(); }
    public ItemStack[] getStorageContents() { return Arrays.copyOf(items, storage); }
    public void clear() { Arrays.fill(items, null); }
    public InventoryType getType() { return type; }
    public InventoryHolder getHolder() { return holder; }

    public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected " + items.length + " or less");
        for (int i = 0; i < items.length; i++) setItem(i, i < contents.length ? contents[i] : null);
    }

    /**
     * A null stack throws NullPointerException here, where Paper throws IllegalArgumentException.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < stacks.length; n++) {
            ItemStack s = stacks[n].clone();
            int amount = s.getAmount();
            for (int pass = 0; pass < 2 && amount > 0; pass++) {
                for (int i = 0; i < storage && amount > 0; i++) {
                    ItemStack here = items[i];
                    if (pass == 0 ? here == null || !here.isSimilar(s) : here != null) continue;
                    if (here == null) {
                        here = s.clone();
                        here.setAmount(0);
                        items[i] = here;
                    }
                    int moved = Math.min(amount, Math.max(0, s.getMaxStackSize() - here.getAmount()));
                    here.setAmount(here.getAmount() + moved);
                    amount -= moved;
                }
            }
            if (amount > 0) {
                s.setAmount(amount);
                left.put(n, s);
            }
        }
        return left;
    }

    /** A player's 41 slots: 0-8 hotbar, 9-35 storage, 36-39 boots..helmet, 40 off hand; an armor stand's equipment too. */
    static final class PlayerInv extends Inv implements PlayerInventory, EntityEquipment {
        int held;

        PlayerInv(HumanEntity holder) { super(holder, 41, InventoryType.PLAYER, 36); }

        private int index(EquipmentSlot slot) {
            return switch (slot) {
                case HAND -> held;
                case OFF_HAND -> 40;
                case FEET -> 36;
                case LEGS -> 37;
                case CHEST -> 38;
                case HEAD -> 39;
                default -> throw new IllegalArgumentException(slot + " is not a valid slot for players");
            };
        }

        public HumanEntity getHolder() { return (HumanEntity) holder; }

        public ItemStack getItem(EquipmentSlot slot) {
            return slot == EquipmentSlot.HAND || slot == EquipmentSlot.OFF_HAND ? orAir(items[index(slot)]) : items[index(slot)];
        }

        public void setItem(EquipmentSlot slot, ItemStack item) { setItem(index(slot), item); }
        public int getHeldItemSlot() { return held; }

        public void setHeldItemSlot(int slot) {
            if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
            held = slot;
        }

        public ItemStack getItemInMainHand() { return orAir(items[held]); }
        public void setItemInMainHand(ItemStack item) { setItem(held, item); }
        public ItemStack getItemInOffHand() { return orAir(items[40]); }
        public void setItemInOffHand(ItemStack item) { setItem(40, item); }
        public ItemStack getHelmet() { return items[39]; }
        public void setHelmet(ItemStack item) { setItem(39, item); }
        public ItemStack getChestplate() { return items[38]; }
        public void setChestplate(ItemStack item) { setItem(38, item); }
        public ItemStack getLeggings() { return items[37]; }
        public void setLeggings(ItemStack item) { setItem(37, item); }
        public ItemStack getBoots() { return items[36]; }
        public void setBoots(ItemStack item) { setItem(36, item); }
        public ItemStack[] getArmorContents() { return java.util.Arrays.copyOfRange(items, 36, 40); }

        public void setArmorContents(ItemStack[] armor) {
            for (int i = 0; i < 4; i++) setItem(36 + i, i < armor.length ? armor[i] : null);
        }
    }
}
