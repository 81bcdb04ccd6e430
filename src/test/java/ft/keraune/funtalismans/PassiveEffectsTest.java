/*
 * Exercises passive potion effects: a talisman given by command applies its effect while it sits
 * in its configured slot. The tests move it between hands, storage, armour, cursor, ground and
 * death, and the effect follows a tick later. When effects clash, the higher amplifier wins, and
 * an effect the talisman displaced comes back when the talisman leaves if it still beats what
 * remains. Quitting, disabling and milk are checked to take away only the plug-in's own infinite
 * effects.
 */
package ft.keraune.funtalismans;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.PlayerImpl;

class PassiveEffectsTest {

    /**
     * A timed speed effect of 600 ticks at amplifier 0, used as the player's own effect that a
     * stronger talisman displaces.
     */
    static final PotionEffect SPEED_0 = new PotionEffect(PotionEffectType.SPEED, 600, 0, false, true, true);
    @TempDir
    File dir;
    Host host;

    /**
     * Talismans are given in the order named; the tests rely on the first landing in slot 0 and
     * the second in slot 1.
     */
    private PlayerImpl join(String name, String... talismans) {
        PlayerImpl p = host.join(name);
        for (String t : talismans) host.run("funtalismans give " + name + " " + t);
        return p;
    }

    private static void assertEffect(PlayerImpl p, PotionEffectType type, int amplifier, boolean infinite) {
        PotionEffect e = p.getPotionEffect(type);
        assertNotNull(e, type.getKey().toString());
        assertEquals(amplifier, e.getAmplifier());
        assertEquals(infinite, e.isInfinite(), e.toString());
    }

    /** Steve carries "weak" (haste 0 in the inventory) in slot 0 and "strong" (haste 2 on the head) in slot 1. */
    private PlayerImpl joinWithHasteTalismans() throws Exception {
        // The config is written before Host.start so the plug-in loads these two talismans when it
        // is enabled.
        Path data = Files.createDirectories(dir.toPath().resolve("plugins/FunTalismans"));
        Files.writeString(data.resolve("talismans.conf"), """
                talismans {
                  strong { material = LEATHER_HELMET, effects { slot = head, list = [{ type = haste, amplifier = 2 }] } }
                  weak { material = HEART_OF_THE_SEA, effects { slot = inventory, list = [{ type = haste }] } }
                }
                """);
        host = Host.start(dir, false, false);
        PlayerImpl steve = join("Steve", "weak", "strong");
        return steve;
    }

    private static boolean anyInfinite(PlayerImpl p) {
        return p.getActivePotionEffects().stream().anyMatch(PotionEffect::isInfinite);
    }

    @Test
    void aTalismanWornInItsSlotGivesItsEffectUntilTakenOff() {
        host = Host.start(dir, false, false);
        PlayerImpl steve = join("Steve", "tal-mraka");
        // Twelve ticks let the first refresh after joining run; after that a single tick is enough
        // for a change to show.
        host.tick(12);
        assertNull(steve.getPotionEffect(PotionEffectType.NIGHT_VISION), "held in the main hand, not the off hand");

        steve.swapHands();
        // The swap alone does not apply the effect; it shows up only after the next tick.
        assertNull(steve.getPotionEffect(PotionEffectType.NIGHT_VISION));
        host.tick(1);
        assertEffect(steve, PotionEffectType.NIGHT_VISION, 0, true);

        steve.swapHands();
        host.tick(1);
        assertNull(steve.getPotionEffect(PotionEffectType.NIGHT_VISION));
        host.stop();
    }

    @Test
    void anInventoryTalismanWorksAnywhereInStorageUntilDropped() {
        host = Host.start(dir, false, false);
        PlayerImpl steve = join("Steve", "sphere-haosa");
        PlayerInventory inv = steve.getInventory();
        // Slot 20 is in main storage, not a hand, which shows that an inventory talisman need not
        // be held.
        inv.setItem(20, inv.getItem(0));
        inv.setItem(0, null);
        host.tick(12);
        assertEffect(steve, PotionEffectType.LUCK, 0, true);

        steve.drop(20);
        host.tick(1);
        assertNull(steve.getPotionEffect(PotionEffectType.LUCK));
        host.stop();
    }

    @Test
    void theStrongerAmplifierWinsAndTheWeakerTakesOverWhenItGoes() throws Exception {
        PlayerImpl steve = joinWithHasteTalismans();
        PlayerInventory inv = steve.getInventory();
        // The strong talisman goes onto the head, its configured slot, so both haste sources are
        // active at once and amplifier 2 wins over 0.
        inv.setHelmet(inv.getItem(1));
        inv.setItem(1, null);
        host.tick(12);
        assertEffect(steve, PotionEffectType.HASTE, 2, true);

        inv.setHelmet(null);
        // After the helmet is cleared directly, the inventory is closed and one tick runs; the
        // weaker talisman's haste 0 then takes over.
        steve.closeInventory();
        host.tick(1);
        assertEffect(steve, PotionEffectType.HASTE, 0, true);
        host.stop();
    }

    @Test
    void theLatestDisplacedEffectComesBackWhenAStrongerTalismanGoesIfItBeatsTheWeakerOne() throws Exception {
        PlayerImpl steve = joinWithHasteTalismans();
        // Steve's own timed haste 0 gives way to the weak talisman's infinite haste 0.
        steve.addPotionEffect(new PotionEffect(PotionEffectType.HASTE, 600, 0, false, true, true));
        host.tick(12);
        assertEffect(steve, PotionEffectType.HASTE, 0, true);
        // A later timed haste 1 is added while the weak talisman is active; the final assertion
        // shows it is remembered as the latest displaced effect once the helmet's haste 2 takes
        // over.
        steve.addPotionEffect(new PotionEffect(PotionEffectType.HASTE, 1200, 1, false, true, true));
        host.tick(1);
        PlayerInventory inv = steve.getInventory();
        inv.setHelmet(inv.getItem(1));
        inv.setItem(1, null);
        steve.closeInventory();
        host.tick(1);
        assertEffect(steve, PotionEffectType.HASTE, 2, true);

        inv.setHelmet(null);
        steve.closeInventory();
        host.tick(1);
        // Haste 1 beats the weak talisman's 0, so the timed effect returns instead of the infinite
        // one.
        assertEffect(steve, PotionEffectType.HASTE, 1, false);
        host.stop();
    }

    @Test
    void aWeakerTimedEffectDisplacedByATalismanComesBackWhenItGoes() {
        host = Host.start(dir, false, false);
        PlayerImpl steve = join("Steve", "sphere-ikara");
        steve.addPotionEffect(SPEED_0);
        host.tick(12);
        // sphere-ikara gives speed 1 and jump boost 0, so Steve's own speed 0 is displaced.
        assertEffect(steve, PotionEffectType.SPEED, 1, true);
        assertEffect(steve, PotionEffectType.JUMP_BOOST, 0, true);

        steve.drop(0);
        host.tick(1);
        assertEffect(steve, PotionEffectType.SPEED, 0, false);
        // The restored effect keeps most of its 600 ticks: more than 500 remain after the 13 ticks
        // that have passed.
        assertTrue(steve.getPotionEffect(PotionEffectType.SPEED).getDuration() > 500);
        assertNull(steve.getPotionEffect(PotionEffectType.JUMP_BOOST));
        host.stop();
    }

    @Test
    void disablingAndQuittingRemoveTheEffectsItOwns() {
        host = Host.start(dir, false, false);
        PlayerImpl steve = join("Steve", "sphere-ikara");
        PlayerImpl alex = join("Alex", "tal-mraka");
        alex.swapHands();
        steve.addPotionEffect(SPEED_0);
        host.tick(12);
        assertEffect(alex, PotionEffectType.NIGHT_VISION, 0, true);
        assertEffect(steve, PotionEffectType.SPEED, 1, true);

        host.quit("Alex");
        // Quitting strips Alex's infinite talisman effects at once, without waiting for a tick.
        assertFalse(anyInfinite(alex), alex.getActivePotionEffects().toString());
        join("Alex"); // its first refresh is still waiting when the plug-in stops
        host.stop();

        // Stopping the host disables the plug-in, which removes Steve's talisman speed and gives
        // back his displaced timed speed 0.
        assertFalse(anyInfinite(steve), steve.getActivePotionEffects().toString());
        assertEffect(steve, PotionEffectType.SPEED, 0, false);
    }

    @Test
    void clicksDragsDeathAndRespawnMoveTheEffectWithTheTalisman() {
        host = Host.start(dir, false, false);
        PlayerImpl steve = join("Steve", "tal-mraka");
        ItemStack talisman = steve.getInventory().getItem(0).clone();
        host.tick(12);
        // In the player's own view the 5 crafting slots come first: slot 0 is raw 5, the off hand raw 45.
        steve.click(5, InventoryAction.PICKUP_ALL, false);
        // Placing into raw slot 45 puts the talisman in the off hand, where tal-mraka's night
        // vision applies.
        steve.click(45, InventoryAction.PLACE_ALL, false);
        host.tick(1);
        assertEffect(steve, PotionEffectType.NIGHT_VISION, 0, true);

        steve.click(45, InventoryAction.PICKUP_ALL, false);
        // Five ticks pass with the talisman on the cursor, and it counts for no slot meanwhile.
        host.tick(5);
        assertNull(steve.getPotionEffect(PotionEffectType.NIGHT_VISION), "on the cursor");
        steve.drag(Set.of(45));
        host.tick(1);
        assertEffect(steve, PotionEffectType.NIGHT_VISION, 0, true);

        steve.die();
        steve.getInventory().setItemInOffHand(talisman); // kept, as with keepInventory
        host.tick(3);
        // While the player is dead, no infinite effect is applied, even though the talisman is
        // already back in the off hand.
        assertFalse(anyInfinite(steve), steve.getActivePotionEffects().toString());
        steve.respawn();
        host.tick(3);
        assertEffect(steve, PotionEffectType.NIGHT_VISION, 0, true);
        host.stop();
    }

    @Test
    void milkClearsEverythingAndOnlyTheTalismanEffectComesBack() {
        host = Host.start(dir, false, false);
        PlayerImpl steve = join("Steve", "sphere-ikara");
        steve.addPotionEffect(SPEED_0);
        host.tick(12);

        // Milk clears every effect, including the displaced speed 0 that would otherwise come back
        // when the talisman is dropped.
        steve.consume(new ItemStack(Material.MILK_BUCKET));
        host.tick(2);
        assertEffect(steve, PotionEffectType.SPEED, 1, true);
        assertEffect(steve, PotionEffectType.JUMP_BOOST, 0, true);

        steve.drop(0);
        host.tick(1);
        assertNull(steve.getPotionEffect(PotionEffectType.SPEED), "the milk drank it off");
        host.stop();
    }
}
