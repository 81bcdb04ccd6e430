package ft.keraune.funtalismans.listeners;

import ft.keraune.funtalismans.FunTalismans;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ItemSpawnEvent;

/**
 * Rebuilds a talisman that lands on the ground and shows its drop name and glow.
 */
public class DroppedTalismanListener implements Listener {

    private final FunTalismans plugin;

    public DroppedTalismanListener(FunTalismans plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemSpawn(ItemSpawnEvent event) {
        plugin.getTalismanManager().refreshDroppedItemEntityNow(event.getEntity());
    }
}
