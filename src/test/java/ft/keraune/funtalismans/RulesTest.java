/*
 * Checks the rule layer that decides whether talisman effects apply: per-talisman rules on game
 * mode, if expressions and WorldGuard regions, global rules in config.conf, the
 * funtalismans-passive region flag and PlaceholderAPI placeholders. Each test boots the plug-in
 * with a chosen mix of WorldGuard and PlaceholderAPI and reads effects after a few ticks. One test
 * hides WorldGuard classes from the plug-in to check that it starts without them, and also
 * switches the integration off by config.
 */
package ft.keraune.funtalismans;

import static org.bukkit.potion.PotionEffectType.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import ft.keraune.funtalismans.rules.RulesService;
import ft.keraune.funtalismans.rules.TalismanAction;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Set;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;
import standin.PlayerImpl;

class RulesTest {
    @TempDir
    File dir;
    Host host;

    /**
     * Copies the bundled resource of that name into the data folder and adds extra after its text,
     * so extra can add talismans or rules to the shipped file; with a null file no config is
     * written.
     */
    private void start(boolean worldGuard, boolean papi, String file, String extra) throws Exception {
        File data = new File(dir, "plugins/FunTalismans");
        data.mkdirs();
        if (file != null) {
            try (InputStream in = getClass().getResourceAsStream("/" + file)) {
                Files.writeString(new File(data, file).toPath(), new String(in.readAllBytes()) + "\n" + extra);
            }
        }
        host = Host.start(dir, worldGuard, papi);
    }

    private RulesService rules() {
        return ((FunTalismans) host.plugin()).getRulesService();
    }

    /**
     * Reuses a player already online, so a second call only gives more items; the 15-tick wait
     * covers the effect refresh.
     */
    private PlayerImpl give(String name, String... ids) {
        PlayerImpl p = (PlayerImpl) host.server().getPlayerExact(name);
        if (p == null) p = host.join(name);
        for (String id : ids) host.run("funtalismans give " + name + " " + id);
        host.tick(15);
        return p;
    }

    private static boolean has(PlayerImpl p, PotionEffectType type) {
        return p.getPotionEffect(type) != null;
    }

    private PlayerImpl crownWearer() {
        PlayerImpl p = host.join("Steve");
        host.run("funtalismans give Steve crown-of-storms");
        // The crown is moved from slot 0 onto the head before waiting, so its rules are checked
        // while it is worn.
        p.getInventory().setHelmet(p.getInventory().getItem(0));
        p.getInventory().setItem(0, null);
        host.tick(15);
        return p;
    }

    private void walk(PlayerImpl p, double x) {
        // Both x and z take the same value, putting the player at (x, 64, x) on the diagonal
        // through the test regions.
        p.moveTo(new Location(Bukkit.getWorld("world"), x, 64, x));
        host.tick(6);
    }

    @Test
    void talismanRulesGateEffectsByGameModeAndIfExpression() throws Exception {
        start(false, false, "talismans.conf",
                "talismans.steve-only { material = PAPER, effects { slot = inventory, list = [{ type = luck }] }, rules { if = \"%player_name% == Steve\" } }");
        PlayerImpl steve = give("Steve", "sphere-ikara", "steve-only");
        PlayerImpl alex = give("Alex", "steve-only");
        assertTrue(has(steve, SPEED) && has(steve, JUMP_BOOST) && has(steve, LUCK));
        assertFalse(has(alex, LUCK));

        steve.setGameMode(GameMode.CREATIVE);
        host.tick(3);
        assertFalse(has(steve, SPEED) || has(steve, JUMP_BOOST));
        // In creative, sphere-ikara's speed and jump boost go while steve-only's luck stays, so a
        // failing rule blocks just its own talisman.
        assertTrue(has(steve, LUCK), "only sphere-ikara's own rule fails");
        steve.setGameMode(GameMode.SURVIVAL);
        host.tick(3);
        assertTrue(has(steve, SPEED));
    }

    @Test
    void globalRuleBlocksEveryPassiveEffect() throws Exception {
        // A global rule for adventure mode: luck is missing until Steve switches to adventure and
        // goes again when he returns to survival.
        start(false, false, "config.conf", "rules { gamemode = adventure }");
        PlayerImpl steve = give("Steve", "sphere-haosa");
        assertFalse(has(steve, LUCK));
        assertFalse(rules().isActionAllowed(steve, TalismanAction.PASSIVE));
        assertEquals(Set.of(TalismanAction.USE, TalismanAction.PASSIVE), rules().globalDeny().actions());

        steve.setGameMode(GameMode.ADVENTURE);
        host.tick(3);
        assertTrue(has(steve, LUCK));
        steve.setGameMode(GameMode.SURVIVAL);
        host.tick(3);
        assertFalse(has(steve, LUCK));
    }

    @Test
    void badGlobalRulesBlockIsReportedOnceNotFatal() throws Exception {
        // usee is not a known action; the plug-in warns about it once and keeps running, and
        // worldguard = false in the same block still takes effect.
        start(false, false, "config.conf", "rules { worldguard = false, deny = [usee] }");
        assertTrue(host.plugin().isEnabled());
        assertEquals(1, host.output().stream().filter(l -> l.startsWith("WARN") && l.toLowerCase().contains("usee")).count());
        assertFalse(String.join("\n", host.output()).contains("WorldGuard"), "worldguard = false still holds");
    }

    @Test
    void worldGuardRegionRuleAndPassiveFlag() throws Exception {
        start(true, false, null, null);
        assertTrue(String.join("\n", host.output()).contains("WorldGuard integration initialized"));
        var regions = WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(Bukkit.getWorld("world")));
        // arena spans 10 to 20 on x and z and zone spans 15 to 30, so walking to 11.5 lands in
        // arena only, and 16.5 or 17.5 lands in both.
        ProtectedRegion arena = new ProtectedCuboidRegion("arena", BlockVector3.at(10, 0, 10), BlockVector3.at(20, 100, 20));
        ProtectedRegion zone = new ProtectedCuboidRegion("zone", BlockVector3.at(15, 0, 15), BlockVector3.at(30, 100, 30));
        regions.addRegion(arena);
        regions.addRegion(zone);
        StateFlag passive = (StateFlag) WorldGuard.getInstance().getFlagRegistry().get("funtalismans-passive");
        zone.setFlag(passive, StateFlag.State.DENY);

        // These assertions show the crown's resistance depends on the arena region: absent outside
        // it, present at 11.5.
        PlayerImpl steve = crownWearer();
        assertFalse(has(steve, RESISTANCE), "outside the arena");
        walk(steve, 11.5);
        assertTrue(has(steve, RESISTANCE));
        assertFalse(rules().isBlockedByWorldGuardFlag(steve, TalismanAction.PASSIVE));

        walk(steve, 16.5);
        assertFalse(has(steve, RESISTANCE), "arena and the DENY zone");
        assertTrue(rules().isBlockedByWorldGuardFlag(steve, TalismanAction.PASSIVE));
        // The passive flag affects PASSIVE alone; USE stays allowed inside the DENY zone.
        assertFalse(rules().isBlockedByWorldGuardFlag(steve, TalismanAction.USE));
        assertTrue(rules().isActionAllowed(steve, TalismanAction.USE));

        arena.setFlag(passive, StateFlag.State.ALLOW);
        // With priority 5 the arena outranks zone, which keeps WorldGuard's default priority, so
        // arena's ALLOW overrides zone's DENY.
        arena.setPriority(5);
        walk(steve, 17.5);
        assertTrue(has(steve, RESISTANCE), "higher-priority ALLOW wins");
        assertFalse(rules().isBlockedByWorldGuardFlag(steve, TalismanAction.PASSIVE));
    }

    @Test
    void worldGuardMissingOrSwitchedOff() throws Exception {
        ClassLoader parent = getClass().getClassLoader();
        // Like a server without WorldGuard: the plug-in's own loader cannot see com.sk89q classes.
        Thread.currentThread().setContextClassLoader(new ClassLoader(parent) {
            protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                if (n.startsWith("com.sk89q")) throw new ClassNotFoundException(n);
                // Non-test plug-in classes are defined afresh by this loader, so their own
                // references resolve through it and hit the com.sk89q block; a class already
                // defined here is not defined twice, and everything else goes to the parent.
                if (!n.startsWith("ft.") || n.endsWith("Test") || findLoadedClass(n) != null) return super.loadClass(n, resolve);
                try (InputStream in = parent.getResourceAsStream(n.replace('.', '/') + ".class")) {
                    byte[] b = in.readAllBytes();
                    return defineClass(n, b, 0, b.length);
                } catch (Exception e) {
                    throw new ClassNotFoundException(n, e);
                }
            }
        });
        try {
            start(false, false, null, null);
        } finally {
            // The context loader is restored even if startup throws, so later code runs with the
            // normal loader.
            Thread.currentThread().setContextClassLoader(parent);
        }
        assertTrue(host.plugin().isEnabled());
        assertTrue(has(crownWearer(), RESISTANCE), "region rule passes without WorldGuard");
        assertTrue(String.join("\n", host.output()).contains(
                "WARN [FunTalismans] WorldGuard integration is enabled in config, but WorldGuard is not installed"));

        host.stop();
        // A fresh data folder inside the first lets the plug-in start again with a new
        // config.conf.
        dir = Files.createTempDirectory(dir.toPath(), "off").toFile();
        start(true, false, "config.conf", "rules { worldguard = false, deny = [use] }");
        var regions = WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(Bukkit.getWorld("world")));
        ProtectedRegion spawn = new ProtectedCuboidRegion("spawn", BlockVector3.at(-5, 0, -5), BlockVector3.at(5, 100, 5));
        // A DENY passive flag is set on a region around the origin, yet with worldguard = false
        // neither it nor the crown's region rule is applied.
        spawn.setFlag((StateFlag) WorldGuard.getInstance().getFlagRegistry().get("funtalismans-passive"), StateFlag.State.DENY);
        regions.addRegion(spawn);
        PlayerImpl steve = crownWearer();
        assertTrue(has(steve, RESISTANCE), "no region rule and no flag while switched off");
        assertFalse(rules().isBlockedByWorldGuardFlag(steve, TalismanAction.PASSIVE));
        assertFalse(String.join("\n", host.output()).matches("(?s).*(WARN|WorldGuard integration).*"));
        // Here the appended deny = [use] leaves USE as the only globally denied action.
        assertEquals(Set.of(TalismanAction.USE), rules().globalDeny().actions());
    }

    @Test
    void placeholderApiResolvesPlayerLevel() throws Exception {
        start(false, true, null, null);
        PlayerImpl steve = give("Steve", "tal-tirana");
        steve.setLevel(9);
        // Slot 0 is held again after each level change: at level 9 tal-tirana's strength stays off
        // and at 10 it comes on, so its rule reads the level through PlaceholderAPI.
        steve.hold(0);
        host.tick(3);
        assertFalse(has(steve, STRENGTH));
        steve.setLevel(10);
        steve.hold(0);
        host.tick(3);
        assertTrue(has(steve, STRENGTH));
    }
}
