/*
 * Checks definition loading, the give command and item building against a running test host. start
 * copies the bundled talismans.conf into the plug-in's data folder with extra text appended. An
 * extra talismans block therefore merges its entries into the bundled ones, as HOCON merges
 * repeated object keys. given runs the give command and takes the item back out of slot 0, so each
 * successive call finds its own item there.
 */
package ft.keraune.funtalismans;

import static org.junit.jupiter.api.Assertions.*;

import com.destroystokyo.paper.profile.ProfileProperty;
import ft.keraune.funtalismans.items.TalismanItemBuilder;
import ft.keraune.funtalismans.manager.TalismanManager;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Item;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ArmorMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.inventory.meta.trim.ArmorTrim;
import org.bukkit.inventory.meta.trim.TrimMaterial;
import org.bukkit.inventory.meta.trim.TrimPattern;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;
import standin.PlayerImpl;

class GiveTest {

    @TempDir
    File dir;

    private Host start(String extra) throws Exception {
        Path data = Files.createDirectories(dir.toPath().resolve("plugins/FunTalismans"));
        Files.writeString(data.resolve("talismans.conf"),
                new String(getClass().getResourceAsStream("/talismans.conf").readAllBytes()) + extra);
        return Host.start(dir, false, false);
    }

    private static TalismanManager manager(Host host) {
        return ((FunTalismans) host.plugin()).getTalismanManager();
    }

    /** The meta of a talisman that /funtalismans give hands to Steve. */
    private static ItemMeta given(Host host, PlayerImpl steve, String id) {
        host.run("funtalismans give Steve " + id);
        ItemStack item = steve.getInventory().getItem(0);
        steve.getInventory().setItem(0, null);
        return item.getItemMeta();
    }

    private static List<Double> amounts(ItemMeta meta, Attribute type) {
        // Sorted, so the assertions do not depend on the order in which the modifiers were added.
        return meta.getAttributeModifiers(type).stream().map(AttributeModifier::getAmount).sorted().toList();
    }

    private static List<Double> xyz(Location l) {
        // Coordinates only, leaving world, yaw and pitch out of the comparison.
        return List.of(l.getX(), l.getY(), l.getZ());
    }

    @Test
    void definitionsAreLoadedLowerCasedWithLegacyIdsAndBadEntriesSkipped() throws Exception {
        // Each appended entry exercises one case: Ring-ONE is loaded under a lower-cased id, six
        // others are rejected, and tali_fury is defined explicitly.
        Host host = start("talismans { Ring-ONE { material = apple }, broken { material = NOPE }"
                + ", шип { material = apple, attributes = [{ type = armor, amount = 1 }] }"
                + ", huge { material = apple, useMaxStack = true, maxStack = 100 }"
                + ", cap { material = LEATHER_HELMET, color = \"1000000\" }, rocket { material = FIREWORK_ROCKET, fireworkData { } }"
                + ", trim { material = LEATHER_HELMET, armorTrim { material = nope, pattern = coast } }"
                + ", tali_fury { material = apple } }");
        TalismanManager m = manager(host);

        // Bad entries must not stop the plug-in from enabling.
        assertTrue(host.plugin().isEnabled());
        assertEquals("ring-one", m.getTalisman("ring-one").getId());
        assertTrue(m.getTalismanIds().contains("ring-one"));
        // Each fails in the item builder but broken: шип's id makes no attribute modifier key, stacks go
        // to 99, a colour has 24 bits, a firework needs its power and a trim a known material.
        for (String bad : List.of("broken", "шип", "huge", "cap", "rocket", "trim")) {
            assertNull(m.getTalisman(bad));
            // Every rejected id must appear in some warning line.
            assertTrue(host.output().stream().anyMatch(l -> l.startsWith("WARN ") && l.contains(bad)), bad);
        }
        // Older ids resolve to the very same definition object, not to a copy.
        assertSame(m.getTalisman("sphere-ikara"), m.getTalisman("EsferaIcaro"));
        assertSame(m.getTalisman("tal-tirana"), m.getTalisman("ТИРАНА"));
        assertEquals("tali_fury", m.getTalisman("tali_fury").getId(), "still defined under its old id");
    }

    @Test
    void giveAddsBuiltItemsAndDropsWhatDoesNotFitInStacks() throws Exception {
        Host host = start("");
        PlayerImpl steve = host.join("Steve");
        TalismanManager m = manager(host);
        PlayerInventory inv = steve.getInventory();

        assertTrue(host.run("funtalismans give Steve sphere-ikara 3").contains("[FunTalismans] Gave 3 x sphere-ikara to Steve."));
        ItemStack given = inv.getItem(0);
        assertEquals(3, given.getAmount());
        // isSimilar ignores amount, so the given stack must equal a fresh build in everything
        // else, stamps included.
        assertTrue(given.isSimilar(TalismanItemBuilder.build(m.getTalisman("sphere-ikara"), (FunTalismans) host.plugin())));
        assertSame(m.getTalisman("sphere-ikara"), m.getFromItem(given));
        assertFalse(m.needsUpdate(given));
        // The stack in slot 0 is reported as held in the hand, not worn as armour.
        assertEquals(Map.of(m.getTalisman("sphere-ikara"), EquipmentSlot.HAND), m.getTalismanPossessions(steve));
        assertFalse(m.isTalismanInGroup(steve, m.getTalisman("sphere-ikara"), EquipmentSlotGroup.ARMOR));

        // Slots 1 to 35 are filled, leaving only slot 0, which holds 3. The asserted drops imply
        // the 100 are given as stacks of 64 and 36. Slot 0 takes 61 of the first stack and its
        // other 3 drop; the 36 find no room and drop whole.
        for (int i = 1; i < 36; i++) inv.setItem(i, new ItemStack(Material.STONE));
        host.run("funtalismans give Steve sphere-ikara 100");
        assertEquals(64, inv.getItem(0).getAmount());
        List<Item> dropped = Bukkit.getWorld("world").getEntities().stream()
                .filter(e -> e instanceof Item).map(e -> (Item) e).toList();
        assertEquals(List.of(3, 36), dropped.stream().map(i -> i.getItemStack().getAmount()).sorted().toList());
        for (Item item : dropped) {
            assertSame(m.getTalisman("sphere-ikara"), m.getFromItem(item.getItemStack()));
            // Drops appear exactly at Steve's position and still resolve to the talisman.
            assertEquals(xyz(steve.getLocation()), xyz(item.getLocation()));
        }
    }

    @Test
    void giveAnswersBadArgumentsAndGivesNothing() throws Exception {
        Host host = start("");
        PlayerImpl steve = host.join("Steve");
        String amount = "The amount must be a number from 1 to 256.";
        // Amounts outside 1 to 256, and text that is no number, all get the same message.
        String[][] cases = {
                {"give Steve", "Usage: /funtalismans give <player> <talisman> [amount]"},
                {"give Alex tal-mraka", "Player not found: Alex"},
                {"give Steve nothing", "Unknown talisman: nothing"},
                {"give Steve tal-mraka 0", amount},
                {"give Steve tal-mraka 257", amount},
                {"give Steve tal-mraka abc", amount}};
        for (String[] c : cases) {
            // Each case must answer with exactly one prefixed line.
            assertEquals(List.of("[FunTalismans] " + c[1]), host.run("funtalismans " + c[0]), c[0]);
        }
        // No case gives anything, not even partly.
        assertTrue(Arrays.stream(steve.getInventory().getContents()).allMatch(s -> s == null));
    }

    @Test
    void theKeysShapeTheBuiltItem() throws Exception {
        Host host = start("""
                talismans {
                  sum { material = DIAMOND_SWORD, sumDefaultAttributes = true, attributes = [{ type = attack_damage, amount = 4, slot = mainhand }] }
                  bare { material = DIAMOND_SWORD, keepDefaultAttributes = true, ignoreKeepDefaultAttributesFeature = true, attributes = [{ type = attack_damage, amount = 4 }] }
                }""");
        PlayerImpl steve = host.join("Steve");
        ItemMeta sword = given(host, steve, "tal-tirana");
        // With formatting stripped the name reads Tyrant's Blade, and the lore holds only the
        // rarity line &6Legendary.
        assertEquals("Tyrant's Blade", PlainTextComponentSerializer.plainText().serialize(sword.displayName()));
        assertEquals(List.of(LegacyComponentSerializer.legacyAmpersand().deserialize("&6Legendary")), sword.lore());
        assertEquals(2, sword.getEnchantLevel(Enchantment.SHARPNESS));
        // Two separate attack damage modifiers, 4 and 6, and one attack speed modifier of -2.4 are
        // expected; none is summed.
        assertEquals(List.of(4.0, 6.0), amounts(sword, Attribute.ATTACK_DAMAGE));
        assertEquals(List.of(-2.4), amounts(sword, Attribute.ATTACK_SPEED));
        assertEquals(500, ((Damageable) sword).getMaxDamage());
        // Max damage 500 with damage 100, so 400 of 500 uses are left.
        assertEquals(100, ((Damageable) sword).getDamage());
        assertEquals("tyrant", sword.getPersistentDataContainer().get(new NamespacedKey(host.plugin(), "origin"), PersistentDataType.STRING));
        // Only HIDE_ATTRIBUTES is set, so the attribute lines checked above are hidden in the
        // tooltip.
        assertEquals(Set.of(ItemFlag.HIDE_ATTRIBUTES), sword.getItemFlags());

        LeatherArmorMeta crown = (LeatherArmorMeta) given(host, steve, "crown-of-storms");
        assertEquals(Color.fromRGB(0x3366FF), crown.getColor());
        assertEquals(new ArmorTrim(TrimMaterial.GOLD, TrimPattern.COAST), ((ArmorMeta) crown).getTrim());
        assertTrue(crown.isUnbreakable());
        assertEquals(List.of(2.0), amounts(crown, Attribute.ARMOR));

        SkullMeta head = (SkullMeta) given(host, steve, "sphere-haosa");
        String texture = manager(host).getTalisman("sphere-haosa").getMaterial().substring("basehead-".length());
        // The profile carries exactly one property, textures, holding the material name minus its
        // basehead- prefix.
        assertEquals(Set.of(new ProfileProperty("textures", texture)), head.getPlayerProfile().getProperties());

        ItemMeta sum = given(host, steve, "sum");
        ItemMeta bare = given(host, steve, "bare");
        // sum adds its 4 onto the sword's default attack damage of 6, giving one modifier of 10,
        // and keeps the default attack speed. bare keeps nothing, since the ignore flag overrides
        // keepDefaultAttributes, leaving only its own 4.
        assertEquals(List.of(10.0), amounts(sum, Attribute.ATTACK_DAMAGE));
        assertEquals(List.of(-2.4), amounts(sum, Attribute.ATTACK_SPEED));
        assertEquals(List.of(4.0), amounts(bare, Attribute.ATTACK_DAMAGE));
        assertEquals(List.of(), amounts(bare, Attribute.ATTACK_SPEED));
    }
}
