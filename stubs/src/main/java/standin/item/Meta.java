// Stand-in for the Paper API (not served here): item meta kinds, their values held in one map of immutable values.
package standin.item;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Multimap;
import java.util.*;
import net.kyori.adventure.text.Component;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.MusicInstrument;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.BlockState;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.*;
import org.bukkit.inventory.meta.trim.ArmorTrim;
import org.bukkit.persistence.PersistentDataContainer;

/** Stored values are never changed in place, so a copy of the map and of the data container is a deep copy. */
public class Meta implements Damageable {
    private Map<String, Object> values = new HashMap<>();
    private DataContainer data = new DataContainer();

    /** An empty meta of the kind the type uses; null for air. */
    public static Meta create(Material type) {
        String name = type.name();
        if (type.isAir()) return null;
        // Leather horse armor gets plain Meta here, although Paper gives it LeatherArmorMeta.
        if (name.matches(".+_(HELMET|CHESTPLATE|LEGGINGS|BOOTS)")) return name.startsWith("LEATHER_") ? new Leather() : new Armor();
        return switch (type) {
            case BUNDLE -> new Bundle();
            // Only these two get BlockStateMeta here. In Paper every container block item does,
            // such as barrels, trapped chests and colored shulker boxes.
            case CHEST, SHULKER_BOX -> new States(type);
            case PLAYER_HEAD -> new Skull();
            case GOAT_HORN -> new Horn();
            case FIREWORK_ROCKET -> new Firework();
            case WRITTEN_BOOK -> new Book();
            default -> new Meta();
        };
    }

    /** A copy of this meta in the kind that the type uses. */
    public Meta copyFor(Material type) {
        Meta copy = create(type);
        if (copy != null) {
            copy.values.putAll(values);
            copy.data = data.copy();
        }
        return copy;
    }

    public boolean isEmpty() { return values.isEmpty() && data.isEmpty(); }

    @SuppressWarnings("unchecked")
    <T> T get(String key, T fallback) { return (T) values.getOrDefault(key, fallback); }

    /** Null and empty values are removed: they equal an unset value. */
    void put(String key, Object value) {
        if (value == null || value instanceof Collection<?> c && c.isEmpty() || value instanceof Map<?, ?> m && m.isEmpty()) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public boolean hasDisplayName() { return values.containsKey("name"); }
    public Component displayName() { return get("name", null); }
    public void displayName(Component displayName) { put("name", displayName); }

    public List<Component> lore() {
        List<Component> lore = get("lore", null);
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void lore(List<? extends Component> lore) { put("lore", lore == null ? null : List.copyOf(lore)); }
    /**
     * Unset custom model data gives 0 here, while Paper throws IllegalStateException and asks to
     * check hasCustomModelData first.
     */
    public int getCustomModelData() { return get("model", 0); }
    public void setCustomModelData(Integer data) { put("model", data); }
    public Boolean getEnchantmentGlintOverride() { return get("glint", null); }
    public void setEnchantmentGlintOverride(Boolean override) { put("glint", override); }
    public boolean isGlider() { return values.containsKey("glider"); }
    public void setGlider(boolean glider) { put("glider", glider ? true : null); }
    public boolean hasMaxStackSize() { return values.containsKey("stack"); }
    /**
     * This gives 0 when unset, where Paper throws IllegalStateException; getMaxDamage below does
     * the same.
     */
    public int getMaxStackSize() { return get("stack", 0); }
    public void setMaxStackSize(Integer max) {
        if (max != null && (max < 1 || max > 99)) throw new IllegalArgumentException("Max stack size must be between 1 and 99");
        put("stack", max);
    }
    public boolean isUnbreakable() { return values.containsKey("unbreakable"); }
    public void setUnbreakable(boolean unbreakable) { put("unbreakable", unbreakable ? true : null); }

    public void addItemFlags(ItemFlag... itemFlags) {
        Set<ItemFlag> flags = getItemFlags();
        flags.addAll(Arrays.asList(itemFlags));
        put("flags", flags);
    }

    public Set<ItemFlag> getItemFlags() {
        return EnumSet.copyOf(get("flags", EnumSet.noneOf(ItemFlag.class)));
    }

    /** Null when the item has no modifiers at all. */
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers() { return get("attributes", null); }

    public Collection<AttributeModifier> getAttributeModifiers(Attribute attribute) {
        Multimap<Attribute, AttributeModifier> all = getAttributeModifiers();
        return all == null ? null : all.get(attribute);
    }

    /** Fails when the attribute already has a modifier with the same key. */
    public boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier) {
        Multimap<Attribute, AttributeModifier> old = getAttributeModifiers();
        ImmutableSetMultimap.Builder<Attribute, AttributeModifier> all = ImmutableSetMultimap.builder();
        if (old != null) {
            for (AttributeModifier present : old.get(attribute)) {
                if (present.getKey().equals(modifier.getKey())) throw new IllegalArgumentException("Modifier is already applied! " + modifier);
            }
            all.putAll(old);
        }
        put("attributes", all.put(attribute, modifier).build());
        return true;
    }

    public int getEnchantLevel(Enchantment ench) { return getEnchants().getOrDefault(ench, 0); }

    public Map<Enchantment, Integer> getEnchants() { return get("enchants", Map.of()); }

    /**
     * ignoreLevelRestriction is ignored and any level is stored. Unless restrictions are ignored,
     * Paper returns false and stores nothing for a level outside the enchantment's range.
     */
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        Map<Enchantment, Integer> enchants = new LinkedHashMap<>(getEnchants());
        boolean changed = !Objects.equals(enchants.put(ench, level), level);
        put("enchants", ImmutableMap.copyOf(enchants));
        return changed;
    }

    public int getDamage() { return get("damage", 0); }
    public void setDamage(int damage) { put("damage", damage > 0 ? damage : null); }
    public boolean hasMaxDamage() { return values.containsKey("maxDamage"); }
    public int getMaxDamage() { return get("maxDamage", 0); }
    public void setMaxDamage(Integer maxDamage) { put("maxDamage", maxDamage); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public Meta clone() {
        try {
            Meta copy = (Meta) super.clone();
            copy.values = new HashMap<>(values);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Meta m && m.getClass() == getClass() && values.equals(m.values) && data.equals(m.data);
    }

    @Override
    public int hashCode() { return values.hashCode() * 31 + data.hashCode(); }

    @Override
    public String toString() { return getClass().getSimpleName() + values + data; }

    public static class Armor extends Meta implements ArmorMeta {
        public void setTrim(ArmorTrim trim) { put("trim", trim); }
        public ArmorTrim getTrim() { return get("trim", null); }
    }

    public static class Leather extends Armor implements LeatherArmorMeta {
        public void setColor(Color color) { put("color", color); }

        public Color getColor() { return get("color", Color.fromRGB(0xA06540)); }
    }

    public static class Bundle extends Meta implements BundleMeta {
        public List<ItemStack> getItems() { return copy(get("items", List.of())); }
        public void setItems(List<ItemStack> items) { put("items", items == null ? null : copy(items)); }

        private static List<ItemStack> copy(List<ItemStack> items) { return items.stream().map(ItemStack::clone).toList(); }
    }

    public static class States extends Meta implements BlockStateMeta {
        private final Material type;

        States(Material type) { this.type = type; }

        public BlockState getBlockState() { return ContainerState.of(get("state", new ContainerState(type))); }

        public void setBlockState(BlockState blockState) { put("state", ContainerState.of(blockState)); }
    }

    public static class Skull extends Meta implements SkullMeta {
        public void setPlayerProfile(PlayerProfile profile) { put("profile", profile == null ? null : ((Profile) profile).copy()); }

        public PlayerProfile getPlayerProfile() {
            Profile profile = get("profile", null);
            return profile == null ? null : profile.copy();
        }
    }

    public static class Horn extends Meta implements MusicInstrumentMeta {
        public void setInstrument(MusicInstrument instrument) { put("instrument", instrument); }
    }

    public static class Firework extends Meta implements FireworkMeta {
        /**
         * There is no range check here; Paper rejects a power below 0 or above 255 with
         * IllegalArgumentException.
         */
        public void setPower(int power) { put("power", power != 0 ? power : null); }
    }

    public static class Book extends Meta implements BookMeta {
        /**
         * This always returns true here. Paper returns false and keeps the old title when the new
         * one is longer than 32 characters.
         */
        public boolean setTitle(String title) {
            put("title", title);
            return true;
        }

        public void setAuthor(String author) { put("author", author); }

        public List<Component> pages() { return get("pages", List.of()); }

        public void addPages(Component... pages) {
            List<Component> all = new ArrayList<>(pages());
            all.addAll(Arrays.asList(pages));
            put("pages", List.copyOf(all));
        }
    }
}
