/*
 * Turns a talisman definition into an ItemStack and stamps it so the manager can recognise it.
 * build resolves the material, where a basehead- name becomes a textured player head. It then
 * fills one ItemMeta in a fixed order: name and lore from ampersand-coded text with the rarity
 * line appended, glint, unbreakable, model data, flags, glider, stack size, durability,
 * attributes, enchantments and type-specific extras. Last come the custom nbt strings plus the id,
 * reload version and definition hash. Invalid values, such as an over-large colour or an unknown
 * trim material, throw out of build.
 */
package ft.keraune.funtalismans.items;

import com.typesafe.config.Config;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.api.Talisman;
import ft.keraune.funtalismans.api.TalismanAttribute;
import ft.keraune.funtalismans.api.TalismanEnchantment;
import ft.keraune.funtalismans.api.TalismanRarity;
import ft.keraune.funtalismans.manager.TalismanManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ArmorMeta;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.MusicInstrumentMeta;
import org.bukkit.inventory.meta.trim.ArmorTrim;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Builds the item of a talisman, stamped with its id, definition hash and reload version.
 */
public final class TalismanItemBuilder {

    /**
     * Parses &-style colour codes; the name, the lore, the rarity line and book pages all go
     * through it.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    private TalismanItemBuilder() {
    }

    public static ItemStack build(Talisman talisman, FunTalismans plugin) {
        boolean head = SkullUtil.isBaseHead(talisman.getMaterial());
        Material material = head ? Material.PLAYER_HEAD : Material.matchMaterial(talisman.getMaterial());
        ItemStack item = new ItemStack(material);
        // getItemMeta hands back a copy, so nothing below reaches the item until setItemMeta at
        // the end.
        ItemMeta meta = item.getItemMeta();
        if (head) {
            // For a basehead- material this meta is a SkullMeta; if the texture cannot be applied
            // the item stays a plain head and only the first failure is logged.
            SkullUtil.applyTexture(meta, talisman.getMaterial(), plugin);
        }

        if (talisman.getName() != null) {
            meta.displayName(LEGACY.deserialize(talisman.getName()));
        }
        List<Component> lore = new ArrayList<>();
        for (String line : talisman.getLore()) {
            lore.add(LEGACY.deserialize(line));
        }
        // The rarity line is the colour string followed by the name, so colour &6 and name
        // Legendary add one gold Legendary line after the definition's own lore; an unknown or
        // absent rarity adds nothing.
        TalismanRarity rarity = plugin.getRarityManager().getRarity(talisman.getRarityId());
        if (rarity != null) {
            lore.add(LEGACY.deserialize(rarity.getColor() + rarity.getName()));
        }
        if (!lore.isEmpty()) {
            meta.lore(lore);
        }

        // disableEnchantGlow wins over glow; with neither, no glint override is set and the item
        // shows glint only as its enchantments decide.
        if (talisman.isDisableEnchantGlow()) {
            meta.setEnchantmentGlintOverride(false);
        } else if (talisman.isGlow()) {
            meta.setEnchantmentGlintOverride(true);
        }
        meta.setUnbreakable(talisman.isUnbreakable());
        if (talisman.getCustomModelData() != null) {
            meta.setCustomModelData(talisman.getCustomModelData());
        }
        meta.addItemFlags(talisman.getFlags().toArray(new ItemFlag[0]));
        if (talisman.isGlider()) {
            meta.setGlider(true);
        }
        // Only a positive maxStack with useMaxStack counts; the API rejects sizes above 99, so a
        // value of 100 makes build throw.
        if (talisman.isUseMaxStack() && talisman.getMaxStack() > 0) {
            meta.setMaxStackSize(talisman.getMaxStack());
        }

        applyDurability(talisman, material, (Damageable) meta);
        applyAttributes(talisman, material, meta, plugin);
        for (TalismanEnchantment enchantment : talisman.getEnchantments()) {
            meta.addEnchant(enchantment.getEnchantment(), enchantment.getLevel(), true);
        }
        applyExtras(talisman, meta);

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        for (Map.Entry<String, String> entry : talisman.getNbt().entrySet()) {
            pdc.set(new NamespacedKey(plugin, entry.getKey()), PersistentDataType.STRING, entry.getValue());
        }
        TalismanManager manager = plugin.getTalismanManager();
        // These three are written after the custom entries, so if a custom key coincides with one
        // of them, the stamped value is what remains.
        pdc.set(plugin.getConfigManager().talismansKey(), PersistentDataType.STRING, talisman.getId());
        // Stamps the reload version and definition hash the manager holds right now.
        pdc.set(manager.getReloadVersionKey(), PersistentDataType.INTEGER, manager.getCurrentReloadVersion());
        pdc.set(manager.getDefinitionHashKey(), PersistentDataType.STRING, manager.getDefinitionHash(talisman.getId()));

        item.setItemMeta(meta);
        return item;
    }

    /**
     * durability is what is left of the maximum, so it sets the damage to maximum minus it.
     */
    private static void applyDurability(Talisman talisman, Material material, Damageable meta) {
        // The limit is the talisman's maxDurability when positive, else the material's, which is 0
        // for items without durability. Example: maxDurability 500 and durability 400 give max
        // damage 500 and damage 100; durability 600 clamps damage to 0.
        int max = talisman.getMaxDurability() > 0 ? talisman.getMaxDurability() : material.getMaxDurability();
        if (talisman.getMaxDurability() > 0) {
            meta.setMaxDamage(talisman.getMaxDurability());
        }
        if (talisman.getDurability() != null && max > 0) {
            meta.setDamage(Math.max(0, max - talisman.getDurability()));
        } else if (talisman.getDamage() > 0) {
            meta.setDamage(talisman.getDamage());
        }
    }

    /**
     * Modifiers replace the material's defaults, so the defaults are added back when they are to be
     * kept; with sumDefaultAttributes a talisman modifier is added onto the default of its
     * attribute instead of standing beside it.
     */
    private static void applyAttributes(Talisman talisman, Material material, ItemMeta meta, FunTalismans plugin) {
        // Parallel lists hold attribute and modifier at the same index, so one attribute can carry
        // several modifiers.
        List<Attribute> types = new ArrayList<>();
        List<AttributeModifier> modifiers = new ArrayList<>();
        boolean defaults = (talisman.isKeepDefaultAttributes() || talisman.isSumDefaultAttributes())
                && !talisman.isIgnoreKeepDefaultAttributesFeature();
        if (defaults) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                material.getDefaultAttributeModifiers(slot).forEach((type, modifier) -> {
                    types.add(type);
                    modifiers.add(modifier);
                });
            }
        }

        int index = 0;
        for (TalismanAttribute attribute : talisman.getAttributes()) {
            // Summing only finds the first default modifier of the type. For a diamond sword with
            // default attack damage 6, an amount of 4 gives one modifier of 10 that keeps the
            // default's key, operation and slot group; the talisman's own operation and slot go
            // unused.
            int existing = defaults && talisman.isSumDefaultAttributes() ? types.indexOf(attribute.getType()) : -1;
            if (existing >= 0) {
                AttributeModifier base = modifiers.get(existing);
                modifiers.set(existing, new AttributeModifier(base.getKey(), base.getAmount() + attribute.getAmount(),
                        base.getOperation(), base.getSlotGroup()));
                continue;
            }
            types.add(attribute.getType());
            // Keys run id_attribute_0, _1 and so on, counting only unsummed modifiers; an id with
            // characters outside a-z, digits and ._-/ cannot form a NamespacedKey and makes this
            // throw.
            modifiers.add(new AttributeModifier(new NamespacedKey(plugin, talisman.getId() + "_attribute_" + index++),
                    attribute.getAmount(), attribute.getOperation(), attribute.getSlotGroup()));
        }
        for (int i = 0; i < types.size(); i++) {
            meta.addAttributeModifier(types.get(i), modifiers.get(i));
        }
    }

    private static void applyExtras(Talisman talisman, ItemMeta meta) {
        if (talisman.getColor() != null && meta instanceof LeatherArmorMeta leather) {
            // The colour is hex with an optional #: #3366FF gives 0x3366FF, while 1000000 gives
            // 0x1000000, beyond 24 bits, and fromRGB throws.
            leather.setColor(Color.fromRGB(Integer.parseInt(talisman.getColor().replace("#", ""), 16)));
        }
        Config trim = talisman.getArmorTrim();
        if (trim != null && meta instanceof ArmorMeta armor) {
            // Both names are looked up in the minecraft namespace; an unknown trim material fails
            // the build.
            armor.setTrim(new ArmorTrim(
                    Registry.TRIM_MATERIAL.get(minecraftKey(trim.getString("material"))),
                    Registry.TRIM_PATTERN.get(minecraftKey(trim.getString("pattern")))));
        }
        Config firework = talisman.getFireworkData();
        if (firework != null && meta instanceof FireworkMeta fireworkMeta) {
            // getInt throws when power is missing, so an empty fireworkData block fails the build.
            fireworkMeta.setPower(firework.getInt("power"));
        }
        Config instrument = talisman.getInstrumentData();
        if (instrument != null && meta instanceof MusicInstrumentMeta instrumentMeta) {
            instrumentMeta.setInstrument(Registry.INSTRUMENT.get(minecraftKey(instrument.getString("instrument"))));
        }
        Config book = talisman.getBookData();
        if (book != null && meta instanceof BookMeta bookMeta) {
            if (book.hasPath("title")) {
                bookMeta.setTitle(book.getString("title"));
            }
            if (book.hasPath("author")) {
                bookMeta.setAuthor(book.getString("author"));
            }
            if (book.hasPath("pages")) {
                for (String page : book.getStringList("pages")) {
                    bookMeta.addPages(LEGACY.deserialize(page));
                }
            }
        }
    }

    private static NamespacedKey minecraftKey(String name) {
        return NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT));
    }
}
