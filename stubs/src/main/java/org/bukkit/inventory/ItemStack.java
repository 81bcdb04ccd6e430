// Stand-in for the Paper API (not served here): a stack of items with an optional meta.
package org.bukkit.inventory;

import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import standin.item.Meta;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private Meta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public boolean hasItemMeta() { return meta != null; }

    public int getMaxStackSize() { return meta != null && meta.hasMaxStackSize() ? meta.getMaxStackSize() : type.getMaxStackSize(); }

    /** A copy; null for air. */
    public ItemMeta getItemMeta() { return meta != null ? meta.clone() : Meta.create(type); }

    /** Stores a copy in this type's meta kind; an empty meta counts as none. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        Meta copy = itemMeta == null ? null : ((Meta) itemMeta).copyFor(type);
        meta = copy == null || copy.isEmpty() ? null : copy;
        // Returns true in every case, where Bukkit returns false for a meta that does not suit the
        // item type.
        return true;
    }

    public boolean isSimilar(ItemStack other) { return other != null && type == other.type && Objects.equals(meta, other.meta); }

    @Override
    public boolean equals(Object o) { return o instanceof ItemStack s && amount == s.amount && isSimilar(s); }

    @Override
    public int hashCode() { return Objects.hash(type, amount, meta); }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() { return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}"; }
}
