/*
 * Starts a server through Host in a temporary folder and checks the plug-in end to end: values
 * from a hand-written config.conf must reach ConfigManager, some changed or filled in, and
 * stopping the server while a reload's realtime talisman update is still running must end that
 * update and leave the player with no potion effects.
 */
package ft.keraune.funtalismans;

import static org.junit.jupiter.api.Assertions.*;

import ft.keraune.funtalismans.config.ConfigManager;
import ft.keraune.funtalismans.manager.TalismanManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.PlayerImpl;

class StartTest {

    @TempDir
    File dir;

    @Test
    void settingsOfConfigConfReachTheConfigManager() throws Exception {
        Path data = Files.createDirectories(dir.toPath().resolve("plugins/FunTalismans"));
        // Only config.conf is written before start-up, so every other setting and both other .conf
        // files come from the plug-in itself.
        Files.writeString(data.resolve("config.conf"), """
                commands.give.max-amount = 5
                performance.passiveEffects.heartbeat-interval-ticks = 3
                performance.talisman-update.priority-frame-search-radius-chunks = -3
                """);
        Host host = Host.start(dir, false, false);
        ConfigManager config = ((FunTalismans) host.plugin()).getConfigManager();

        assertEquals(5, config.getMaxGiveAmount());
        // The prefix key is absent from the file, so an empty prefix is expected.
        assertEquals("", config.getPrefix());
        // The file says 3, yet 20 is expected, so ConfigManager does not take this heartbeat value
        // as written.
        assertEquals(20, config.getPassiveHeartbeatIntervalTicks());
        // The negative radius -3 is expected to come back as 0.
        assertEquals(0, config.getPriorityFrameSearchRadiusChunks());
        // This key is also absent, so this checks the value used when it is missing.
        assertEquals(3, config.getCursorRefreshStableTicks());
        assertTrue(Files.exists(data.resolve("talismans.conf")) && Files.exists(data.resolve("rarities.conf")));
        host.stop();
    }

    @Test
    void disablingInTheMiddleOfAReloadStopsItAndRemovesTheEffects() throws Exception {
        Host host = Host.start(dir, false, false);
        PlayerImpl steve = host.join("Steve");
        host.run("funtalismans give Steve tal-mraka");
        steve.swapHands();
        host.tick(1);
        assertNotNull(steve.getPotionEffect(PotionEffectType.NIGHT_VISION));
        Path talismans = dir.toPath().resolve("plugins/FunTalismans/talismans.conf");
        Files.writeString(talismans, Files.readString(talismans).replace("Talisman of Darkness", "Night"));
        host.run("funtalismans reload");
        TalismanManager manager = ((FunTalismans) host.plugin()).getTalismanManager();
        // The reload must still be running after the command returns, so that the stop below lands
        // in the middle of it.
        assertTrue(manager.hasRealtimeUpdateInProgress());

        host.stop();

        assertFalse(manager.hasRealtimeUpdateInProgress());
        // The effect list is the failure message, so a failing run shows which effects were left.
        assertTrue(steve.getActivePotionEffects().isEmpty(), steve.getActivePotionEffects().toString());
    }
}
