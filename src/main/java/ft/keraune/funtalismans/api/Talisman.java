/*
 * Holds one parsed talisman entry. TalismanLoader builds it once, and the item builder, effect and
 * rules code read it. Every field is final with a plain getter. The lists, the nbt map and the
 * Config blocks are the references passed to the constructor. For optional numbers, the loader
 * chooses per field whether null or 0 means "not set".
 */
package ft.keraune.funtalismans.api;

import com.typesafe.config.Config;

import ft.keraune.funtalismans.rules.TalismanRules;

import java.util.List;
import java.util.Map;

import org.bukkit.inventory.ItemFlag;

/**
 * One talisman as defined in talismans.conf. The Config fields are the raw blocks (null when
 * absent); customModelData and durability are null when not set.
 */
public class Talisman {
    /**
     * TalismanLoader stores this lower-cased, while its result map keys the entry by the id as
     * written in the file.
     */
    private final String id;
    /**
     * Null when the entry has no name key.
     */
    private final String name;
    private final String material;
    private final boolean glow;
    private final boolean unbreakable;
    /**
     * An empty list when the entry has no lore.
     */
    private final List<String> lore;
    private final Integer customModelData;
    private final String color;
    /**
     * 0 when absent.
     */
    private final int damage;
    private final List<ItemFlag> flags;
    /**
     * Null when the entry names no rarity.
     */
    private final String rarityId;
    private final boolean disableEnchantGlow;
    /**
     * 0 when absent, unlike durability below, which uses null for the same case.
     */
    private final int maxDurability;
    private final Integer durability;
    private final boolean glider;
    private final boolean keepDefaultAttributes;
    private final boolean ignoreKeepDefaultAttributesFeature;
    private final boolean sumDefaultAttributes;
    /**
     * 0 when absent.
     */
    private final int maxStack;
    private final boolean useMaxStack;
    private final List<TalismanAttribute> attributes;
    private final List<TalismanEnchantment> enchantments;
    /**
     * Values are String.valueOf of the unwrapped config values, kept in file order.
     */
    private final Map<String, String> nbt;
    private final Config armorTrim;
    /**
     * When present, it also carries displayNameDrop and glowDrop, both false unless the file sets
     * them.
     */
    private final Config dropSettings;
    private final Config fireworkData;
    private final Config instrumentData;
    private final Config bookData;
    private final boolean keepItemOnDeath;
    private final boolean durabilityUsage;
    /**
     * Concise rendering of the raw rules block, or an empty string without one; equal blocks
     * render to equal strings.
     */
    private final String rulesFingerprint;
    /**
     * Empty when the entry has no effects block.
     */
    private final List<TalismanEffect> effects;
    /**
     * Null when the entry has no rules block.
     */
    private final TalismanRules rules;

    /**
     * Arguments are stored as given, in field order. Many neighbouring parameters share a type
     * (booleans, Integers, Configs), so a swapped pair is not caught by type checks and silently
     * mixes up settings.
     */
    public Talisman(String id,
                    String name,
                    String material,
                    boolean glow,
                    boolean unbreakable,
                    List<String> lore,
                    Integer customModelData,
                    String color,
                    int damage,
                    List<ItemFlag> flags,
                    String rarityId,
                    boolean disableEnchantGlow,
                    int maxDurability,
                    Integer durability,
                    boolean glider,
                    boolean keepDefaultAttributes,
                    boolean ignoreKeepDefaultAttributesFeature,
                    boolean sumDefaultAttributes,
                    int maxStack,
                    boolean useMaxStack,
                    List<TalismanAttribute> attributes,
                    List<TalismanEnchantment> enchantments,
                    Map<String, String> nbt,
                    Config armorTrim,
                    Config dropSettings,
                    Config fireworkData,
                    Config instrumentData,
                    Config bookData,
                    boolean keepItemOnDeath,
                    boolean durabilityUsage,
                    String rulesFingerprint,
                    List<TalismanEffect> effects,
                    TalismanRules rules) {
        this.id = id;
        this.name = name;
        this.material = material;
        this.glow = glow;
        this.unbreakable = unbreakable;
        this.lore = lore;
        this.customModelData = customModelData;
        this.color = color;
        this.damage = damage;
        this.flags = flags;
        this.rarityId = rarityId;
        this.disableEnchantGlow = disableEnchantGlow;
        this.maxDurability = maxDurability;
        this.durability = durability;
        this.glider = glider;
        this.keepDefaultAttributes = keepDefaultAttributes;
        this.ignoreKeepDefaultAttributesFeature = ignoreKeepDefaultAttributesFeature;
        this.sumDefaultAttributes = sumDefaultAttributes;
        this.maxStack = maxStack;
        this.useMaxStack = useMaxStack;
        this.attributes = attributes;
        this.enchantments = enchantments;
        this.nbt = nbt;
        this.armorTrim = armorTrim;
        this.dropSettings = dropSettings;
        this.fireworkData = fireworkData;
        this.instrumentData = instrumentData;
        this.bookData = bookData;
        this.keepItemOnDeath = keepItemOnDeath;
        this.durabilityUsage = durabilityUsage;
        this.rulesFingerprint = rulesFingerprint;
        this.effects = effects;
        this.rules = rules;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMaterial() {
        return material;
    }

    public boolean isGlow() {
        return glow;
    }

    public boolean isUnbreakable() {
        return unbreakable;
    }

    public List<String> getLore() {
        return lore;
    }

    public Integer getCustomModelData() {
        return customModelData;
    }

    public String getColor() {
        return color;
    }

    public int getDamage() {
        return damage;
    }

    public List<ItemFlag> getFlags() {
        return flags;
    }

    public String getRarityId() {
        return rarityId;
    }

    public boolean isDisableEnchantGlow() {
        return disableEnchantGlow;
    }

    public int getMaxDurability() {
        return maxDurability;
    }

    public Integer getDurability() {
        return durability;
    }

    public boolean isGlider() {
        return glider;
    }

    public boolean isKeepDefaultAttributes() {
        return keepDefaultAttributes;
    }

    public boolean isIgnoreKeepDefaultAttributesFeature() {
        return ignoreKeepDefaultAttributesFeature;
    }

    public boolean isSumDefaultAttributes() {
        return sumDefaultAttributes;
    }

    public int getMaxStack() {
        return maxStack;
    }

    public boolean isUseMaxStack() {
        return useMaxStack;
    }

    public List<TalismanAttribute> getAttributes() {
        return attributes;
    }

    public List<TalismanEnchantment> getEnchantments() {
        return enchantments;
    }

    public Map<String, String> getNbt() {
        return nbt;
    }

    public Config getArmorTrim() {
        return armorTrim;
    }

    public Config getDropSettings() {
        return dropSettings;
    }

    public Config getFireworkData() {
        return fireworkData;
    }

    public Config getInstrumentData() {
        return instrumentData;
    }

    public Config getBookData() {
        return bookData;
    }

    public boolean isKeepItemOnDeath() {
        return keepItemOnDeath;
    }

    public boolean isDurabilityUsage() {
        return durabilityUsage;
    }

    public String getRulesFingerprint() {
        return rulesFingerprint;
    }

    public List<TalismanEffect> getEffects() {
        return effects;
    }

    public TalismanRules getRules() {
        return rules;
    }
}
