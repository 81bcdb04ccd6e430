/*
 * Turns the talismans block of talismans.conf into Talisman objects keyed by entry name. load
 * walks the entries and calls parse on each. parse checks the material, instrument, flags,
 * attributes and enchantments and throws on any unknown value. It then copies the remaining keys
 * with defaults and hands the rules and effects blocks to their own parsers. Each parsed talisman
 * is also built into an item once, so an entry reaches the map only when both steps succeed.
 */
package ft.keraune.funtalismans.data;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigRenderOptions;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.api.Talisman;
import ft.keraune.funtalismans.api.TalismanAttribute;
import ft.keraune.funtalismans.api.TalismanEffect;
import ft.keraune.funtalismans.api.TalismanEnchantment;
import ft.keraune.funtalismans.items.SkullUtil;
import ft.keraune.funtalismans.items.TalismanItemBuilder;
import ft.keraune.funtalismans.rules.RulesServiceUtil;
import ft.keraune.funtalismans.rules.TalismanRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;

/**
 * Reads talismans.conf: talismans { id { material = ..., ... } }. An entry that fails to load, or
 * whose item cannot be built, is logged and skipped.
 */
public class TalismanLoader {

    private final FunTalismans plugin;

    public TalismanLoader(FunTalismans plugin) {
        this.plugin = plugin;
    }

    public Map<String, Talisman> load() {
        Map<String, Talisman> talismans = new HashMap<>();
        Config config = plugin.getConfigHandler().getConfig("talismans.conf");
        // A missing or unreadable file (getConfig returns null) or a missing talismans block gives
        // an empty map rather than an error.
        if (config == null || !config.hasPath("talismans")) {
            return talismans;
        }

        Config block = config.getConfig("talismans");
        for (String id : block.root().keySet()) {
            try {
                // The id is quoted so that a key containing a dot is read as one key, not as a
                // nested path.
                Talisman talisman = parse(id, block.getConfig("\"" + id + "\""));
                // The built item is discarded. Building only proves the talisman can become an
                // item, and any exception it throws skips the entry.
                TalismanItemBuilder.build(talisman, plugin);
                talismans.put(id, talisman);
            } catch (Exception ex) {
                plugin.getLogger().warning("Skipping talisman " + id + ": " + ex.getMessage());
            }
        }
        return talismans;
    }

    private Talisman parse(String id, Config c) {
        String material = c.getString("material");
        // Base head names pass without being a Material; any other value must be matched by
        // Material.matchMaterial.
        if (!SkullUtil.isBaseHead(material) && Material.matchMaterial(material) == null) {
            throw new IllegalArgumentException("unknown material " + material);
        }

        // The server takes a missing instrument, so an unknown one fails the entry here.
        requireKey(Registry.INSTRUMENT, block(c, "instrumentData"), "instrument");

        List<ItemFlag> flags = new ArrayList<>();
        for (String flag : stringList(c, "flags")) {
            // ItemFlag.valueOf throws on an unknown name, which skips the whole entry.
            flags.add(ItemFlag.valueOf(flag.toUpperCase(Locale.ROOT)));
        }

        List<TalismanAttribute> attributes = new ArrayList<>();
        if (c.hasPath("attributes")) {
            for (Config entry : c.getConfigList("attributes")) {
                // key() trims and lower-cases the name, and a name without a namespace lands in
                // the minecraft namespace.
                Attribute type = Registry.ATTRIBUTE.get(key(entry.getString("type")));
                if (type == null) {
                    throw new IllegalArgumentException("unknown attribute " + entry.getString("type"));
                }
                // Operation names are upper-cased for valueOf, and an unknown one throws and skips
                // the entry.
                attributes.add(new TalismanAttribute(type, entry.getDouble("amount"),
                        entry.hasPath("operation")
                                ? AttributeModifier.Operation.valueOf(entry.getString("operation").toUpperCase(Locale.ROOT))
                                : AttributeModifier.Operation.ADD_NUMBER,
                        SlotMapper.mapGroup(entry.hasPath("slot") ? entry.getString("slot") : null)));
            }
        }

        List<TalismanEnchantment> enchantments = new ArrayList<>();
        if (c.hasPath("enchantments")) {
            Config block = c.getConfig("enchantments");
            for (String name : block.root().keySet()) {
                Enchantment enchantment = Registry.ENCHANTMENT.get(key(name));
                if (enchantment == null) {
                    throw new IllegalArgumentException("unknown enchantment " + name);
                }
                // The name is quoted again so getInt reads it as one key even if it contains a
                // colon or dot.
                enchantments.add(new TalismanEnchantment(enchantment, block.getInt("\"" + name + "\"")));
            }
        }

        Map<String, String> nbt = new LinkedHashMap<>();
        if (c.hasPath("nbt")) {
            // Each value is stored as String.valueOf of its unwrapped form, in file order; a
            // nested block becomes the text of its map.
            c.getConfig("nbt").root().unwrapped().forEach((key, value) -> nbt.put(key, String.valueOf(value)));
        }

        // Both drop booleans default to false once the block is present.
        Config dropSettings = block(c, "dropSettings");
        if (dropSettings != null) {
            // withFallback keeps any value set in the file and supplies false only for the missing
            // keys.
            dropSettings = dropSettings.withFallback(ConfigFactory.parseMap(Map.of("displayNameDrop", false, "glowDrop", false)));
        }

        Config rulesBlock = block(c, "rules");
        TalismanRules rules = rulesBlock == null ? null : RulesServiceUtil.parse(rulesBlock);
        // The concise rendering drops comments and whitespace, so blocks with the same content
        // give the same string.
        String rulesFingerprint = rulesBlock == null ? "" : rulesBlock.root().render(ConfigRenderOptions.concise());
        // Without an effects block the list is empty and immutable.
        List<TalismanEffect> effects = c.hasPath("effects") ? EffectParser.parse(plugin, c.getConfig("effects"), id) : List.of();

        return new Talisman(
                id.toLowerCase(Locale.ROOT),
                c.hasPath("name") ? c.getString("name") : null,
                material,
                bool(c, "glow"),
                bool(c, "unbreakable"),
                stringList(c, "lore"),
                c.hasPath("customModelData") ? c.getInt("customModelData") : null,
                c.hasPath("color") ? c.getString("color") : null,
                c.hasPath("damage") ? c.getInt("damage") : 0,
                flags,
                c.hasPath("rarity") ? c.getString("rarity") : null,
                bool(c, "disableEnchantGlow"),
                c.hasPath("maxDurability") ? c.getInt("maxDurability") : 0,
                c.hasPath("durability") ? c.getInt("durability") : null,
                bool(c, "glider"),
                bool(c, "keepDefaultAttributes"),
                bool(c, "ignoreKeepDefaultAttributesFeature"),
                bool(c, "sumDefaultAttributes"),
                c.hasPath("maxStack") ? c.getInt("maxStack") : 0,
                bool(c, "useMaxStack"),
                attributes,
                enchantments,
                nbt,
                block(c, "armorTrim"),
                dropSettings,
                block(c, "fireworkData"),
                block(c, "instrumentData"),
                block(c, "bookData"),
                bool(c, "keepItemOnDeath"),
                bool(c, "durabilityUsage"),
                rulesFingerprint,
                effects,
                rules);
    }

    /**
     * NamespacedKey.fromString puts a bare name in the minecraft namespace and returns null for
     * text it cannot parse.
     */
    private static NamespacedKey key(String name) {
        return NamespacedKey.fromString(name.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * The item builder looks these keys up in the minecraft namespace; an unknown one fails the entry.
     */
    private static void requireKey(Registry<?> registry, Config block, String path) {
        // Unlike key(), this always uses the minecraft namespace. A null block skips the check; a
        // block without the key makes getString throw, which also skips the entry.
        if (block != null && registry.get(NamespacedKey.minecraft(block.getString(path).toLowerCase(Locale.ROOT))) == null) {
            throw new IllegalArgumentException("unknown " + path + " " + block.getString(path));
        }
    }

    /**
     * An absent key reads as false.
     */
    private static boolean bool(Config c, String path) {
        return c.hasPath(path) && c.getBoolean(path);
    }

    private static List<String> stringList(Config c, String path) {
        return c.hasPath(path) ? c.getStringList(path) : List.of();
    }

    /**
     * Returns null, not an empty Config, when the key is absent, and Talisman stores that null as
     * it is.
     */
    private static Config block(Config c, String path) {
        return c.hasPath(path) ? c.getConfig(path) : null;
    }
}
