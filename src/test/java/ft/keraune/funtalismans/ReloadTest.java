/*
 * Checks what happens to talisman items already in the world after talismans.conf changes and the
 * plug-in is reloaded by command. Copies of a renamed talisman are placed in every kind of holder
 * a player or world can have. Each must be rebuilt with the new name while keeping its damage,
 * foreign data keys and contents. The cursor is the exception: it is rebuilt only once it stops
 * changing. A throttled case checks the per-tick slot budget and queue limit for open inventories,
 * and a last test checks how dropped talismans are shown.
 */
package ft.keraune.funtalismans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scoreboard.Scoreboard;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.PlayerImpl;

class ReloadTest {

    /**
     * A data key in a namespace other than the plug-in's, set on items to show that a rebuild
     * keeps data the plug-in does not own.
     */
    private static final NamespacedKey MARK = new NamespacedKey("other", "mark");

    @TempDir
    File dir;

    private static String name(ItemStack item) {
        return PlainTextComponentSerializer.plainText().serialize(item.getItemMeta().displayName());
    }

    /**
     * A rebuilt copy must carry the new name from the config along with the damage 42 and the
     * foreign mark that tirana put on the original.
     */
    private static void assertRebuilt(ItemStack item) {
        assertEquals("Iron Will", name(item));
        assertEquals(42, ((Damageable) item.getItemMeta()).getDamage());
        assertEquals("x", item.getItemMeta().getPersistentDataContainer().get(MARK, PersistentDataType.STRING));
    }

    private void rename() throws Exception {
        Path talismans = dir.toPath().resolve("plugins/FunTalismans/talismans.conf");
        // Only the display name changes in the config, so any rebuild is driven by that one
        // difference.
        Files.writeString(talismans, Files.readString(talismans).replace("Tyrant's Blade", "Iron Will"));
    }

    /**
     * Gives tal-tirana into slot 0, sets its damage to 42, tags it with MARK, writes it back and
     * returns a clone to seed the other holders.
     */
    private static ItemStack tirana(Host host, PlayerImpl steve) {
        host.run("funtalismans give Steve tal-tirana");
        ItemStack item = steve.getInventory().getItem(0);
        ItemMeta meta = item.getItemMeta();
        ((Damageable) meta).setDamage(42);
        meta.getPersistentDataContainer().set(MARK, PersistentDataType.STRING, "x");
        item.setItemMeta(meta);
        steve.getInventory().setItem(0, item);
        return item.clone();
    }

    @Test
    void reloadRebuildsTheChangedTalismanWhereverItIsLoaded() throws Exception {
        Host host = Host.start(dir, false, false);
        PlayerImpl steve = host.join("Steve");
        World world = Bukkit.getWorld("world");
        ItemStack old = tirana(host, steve);
        host.run("funtalismans give Steve sphere-ikara");
        PlayerInventory inv = steve.getInventory();
        ItemStack sphere = inv.getItem(1).clone();
        // The placements below put the same pre-reload stack into a different holder each: ender
        // chest, bundle, shulker box item, an open custom inventory, a placed chest, an item
        // frame, an armor stand, a ground item and the cursor.
        steve.getEnderChest().setItem(3, old);
        ItemStack bundle = new ItemStack(Material.BUNDLE);
        BundleMeta bundleMeta = (BundleMeta) bundle.getItemMeta();
        // Bundle and shulker contents live in item meta, so the rebuild has to reach into nested
        // items too.
        bundleMeta.setItems(List.of(old));
        bundle.setItemMeta(bundleMeta);
        inv.setItem(2, bundle);
        ItemStack shulker = new ItemStack(Material.SHULKER_BOX);
        BlockStateMeta shulkerMeta = (BlockStateMeta) shulker.getItemMeta();
        BlockState state = shulkerMeta.getBlockState();
        ((InventoryHolder) state).getInventory().setItem(5, old);
        shulkerMeta.setBlockState(state);
        shulker.setItemMeta(shulkerMeta);
        inv.setItem(3, shulker);
        Inventory open = Bukkit.createInventory(null, 27);
        open.setItem(26, old);
        steve.openInventory(open);
        Block block = world.getBlockAt(5, 64, 5);
        block.setType(Material.CHEST);
        Inventory chest = ((InventoryHolder) block.getState()).getInventory();
        chest.setItem(0, old);
        ItemFrame frame = world.spawn(new Location(world, 3, 64, 3), ItemFrame.class);
        frame.setItem(old);
        ArmorStand stand = world.spawn(new Location(world, 4, 64, 4), ArmorStand.class);
        stand.getEquipment().setItemInMainHand(old);
        Item ground = world.dropItem(new Location(world, 2, 64, 2), old);
        steve.setItemOnCursor(old);
        host.tick(2);

        rename();
        host.run("funtalismans reload");
        // The cursor keeps changing, so it is left as it is.
        for (int i = 1; i <= 20; i++) {
            ItemStack moving = old.clone();
            // The amount alternates 2, 1, 2, … so the cursor differs on every one of the 20 ticks
            // and is never rebuilt during the loop.
            moving.setAmount(1 + i % 2);
            steve.setItemOnCursor(moving);
            host.tick(1);
            assertEquals("Tyrant's Blade", name(steve.getItemOnCursor()));
        }
        assertRebuilt(inv.getItem(0));
        assertRebuilt(steve.getEnderChest().getItem(3));
        assertRebuilt(((BundleMeta) inv.getItem(2).getItemMeta()).getItems().get(0));
        BlockStateMeta box = (BlockStateMeta) inv.getItem(3).getItemMeta();
        assertRebuilt(((InventoryHolder) box.getBlockState()).getInventory().getItem(5));
        assertRebuilt(open.getItem(26));
        assertRebuilt(chest.getItem(0));
        assertRebuilt(frame.getItem());
        assertRebuilt(stand.getEquipment().getItemInMainHand());
        assertRebuilt(ground.getItemStack());
        // The unchanged sphere-ikara must come out equal to its copy from before the reload.
        assertEquals(sphere, inv.getItem(1));
        // The summary counts one player, one chunk, three entities for the frame, the armor stand
        // and the ground item, and one container for the placed chest.
        assertTrue(host.output().stream().anyMatch(line -> line.matches(
                "\\[FunTalismans] Talisman items updated in \\d+ ms: 1 players \\(1 changed\\), 1 chunks, 3 entities, 1 containers\\.")),
                host.output().toString());

        host.tick(3);
        // Once the cursor stops changing, it too is rebuilt within three ticks.
        assertRebuilt(steve.getItemOnCursor());
        host.stop();
    }

    @Test
    void aSecondReloadStillRebuildsWhatTheFirstChangedAndContainerTalismansKeepWhatTheyHold() throws Exception {
        Path talismans = Files.createDirectories(dir.toPath().resolve("plugins/FunTalismans")).resolve("talismans.conf");
        // Two talismans that are themselves containers, a bundle and a shulker box, with names to
        // rename later.
        Files.writeString(talismans, "talismans { pouch { material = BUNDLE, name = Pouch }, box { material = SHULKER_BOX, name = Box } }");
        Host host = Host.start(dir, false, false);
        PlayerImpl steve = host.join("Steve");
        host.run("funtalismans give Steve pouch");
        host.run("funtalismans give Steve box");
        PlayerInventory inv = steve.getInventory();
        ItemStack stone = new ItemStack(Material.STONE, 32);
        BundleMeta pouch = (BundleMeta) inv.getItem(0).getItemMeta();
        pouch.setItems(List.of(stone));
        inv.getItem(0).setItemMeta(pouch);
        BlockStateMeta box = (BlockStateMeta) inv.getItem(1).getItemMeta();
        BlockState state = box.getBlockState();
        ((InventoryHolder) state).getInventory().setItem(4, stone);
        box.setBlockState(state);
        inv.getItem(1).setItemMeta(box);

        Files.writeString(talismans, Files.readString(talismans).replace("Pouch", "Bag").replace("Box", "Crate"));
        host.run("funtalismans reload");
        // A second reload right after the first must still rebuild the items, and the stone placed
        // inside each must survive both.
        host.run("funtalismans reload");
        host.tick(5);
        assertEquals("Bag", name(inv.getItem(0)));
        assertEquals(List.of(stone), ((BundleMeta) inv.getItem(0).getItemMeta()).getItems());
        assertEquals("Crate", name(inv.getItem(1)));
        BlockStateMeta crate = (BlockStateMeta) inv.getItem(1).getItemMeta();
        assertEquals(stone, ((InventoryHolder) crate.getBlockState()).getInventory().getItem(4));
        host.stop();
    }

    @Test
    void openInventoriesAreRefreshedWithinTheSlotBudgetAndQueueLimit() throws Exception {
        Path data = Files.createDirectories(dir.toPath().resolve("plugins/FunTalismans"));
        // One open-container slot per tick and a queue of one make the refresh of an open 27-slot
        // inventory slow enough to observe.
        Files.writeString(data.resolve("config.conf"), """
                performance.talisman-update.max-open-container-slots-per-tick = 1
                performance.talisman-update.max-open-container-refresh-queue = 1
                """);
        Host host = Host.start(dir, false, false);
        PlayerImpl steve = host.join("Steve");
        ItemStack old = tirana(host, steve);
        PlayerImpl alex = host.join("Alex");
        Inventory first = Bukkit.createInventory(null, 27);
        Inventory second = Bukkit.createInventory(null, 27);
        first.setItem(26, old);
        // Alex's inventory holds the old talisman in slot 0, while Steve's holds it in the last
        // slot, 26.
        second.setItem(0, old);
        steve.openInventory(first);
        alex.openInventory(second);

        rename();
        host.run("funtalismans reload");
        host.tick(20);
        // At one slot per tick, slot 26 of Steve's inventory is still old after 20 ticks and
        // rebuilt after 40.
        assertEquals("Tyrant's Blade", name(first.getItem(26)));
        host.tick(20);
        assertRebuilt(first.getItem(26));
        // Per this assertion, Alex's open inventory is left unrefreshed while the queue holds only
        // one.
        assertEquals("Tyrant's Blade", name(second.getItem(0)));
        host.stop();
    }

    @Test
    void droppedTalismansShowTheirNameAndGlowInTheirColour() {
        Host host = Host.start(dir, false, false);
        PlayerImpl steve = host.join("Steve");
        World world = Bukkit.getWorld("world");
        host.run("funtalismans give Steve tal-mraka");
        host.run("funtalismans give Steve tal-tirana");
        // mraka is dropped straight into the world and tirana through the player's drop, so both
        // ways of creating a ground item are covered.
        Item mraka = world.dropItem(steve.getLocation(), steve.getInventory().getItem(0));
        Item tirana = steve.drop(1);
        host.tick(10);

        Scoreboard board = Bukkit.getScoreboardManager().getMainScoreboard();
        assertTrue(mraka.isCustomNameVisible() && mraka.isGlowing());
        assertEquals("Talisman of Darkness", PlainTextComponentSerializer.plainText().serialize(mraka.customName()));
        // The glow colour comes from main-scoreboard teams named FT_ plus the colour name, with
        // the item's UUID as the entry.
        assertTrue(board.getTeam("FT_DARK_PURPLE").hasEntry(mraka.getUniqueId().toString()));
        assertEquals(ChatColor.DARK_PURPLE, board.getTeam("FT_DARK_PURPLE").getColor());
        assertTrue(tirana.isGlowing());
        // tal-tirana glows but, unlike tal-mraka, does not show its name above the item.
        assertFalse(tirana.isCustomNameVisible());
        assertTrue(board.getTeam("FT_RED").hasEntry(tirana.getUniqueId().toString()));
        assertEquals(ChatColor.RED, board.getTeam("FT_RED").getColor());
        host.stop();
    }
}
