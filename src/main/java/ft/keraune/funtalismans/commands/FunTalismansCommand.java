/*
 * Handles the plugin's single command: the first argument picks give or reload, and anything else
 * gets a usage line. give builds the talisman item once, hands it out in stack-sized parts, then
 * queues an effect refresh. reload clears and rereads the configuration, rarities and talismans
 * before it reloads rules and refreshes effects. All replies go through send, which adds the
 * configured prefix and turns '&' colour codes into text components.
 */
package ft.keraune.funtalismans.commands;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.api.Talisman;
import ft.keraune.funtalismans.items.TalismanItemBuilder;
import ft.keraune.funtalismans.manager.TalismanManager;

import java.util.Locale;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * /funtalismans give <player> <talisman> [amount] and /funtalismans reload.
 */
public class FunTalismansCommand implements CommandExecutor {

    private final FunTalismans plugin;

    public FunTalismansCommand(FunTalismans plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments gives an empty key that falls through to the usage message. Lower-casing
        // with Locale.ROOT makes GIVE and give match whatever the server's locale.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "give" -> give(sender, label, args);
            case "reload" -> reload(sender);
            default -> send(sender, "&eUsage: /" + label + " <give|reload>");
        }
        // Always true, so Bukkit never prints the command's usage text itself.
        return true;
    }

    private void give(CommandSender sender, String label, String[] args) {
        // Accepts a player and a talisman, plus an optional amount.
        if (args.length < 3 || args.length > 4) {
            send(sender, "&eUsage: /" + label + " give <player> <talisman> [amount]");
            return;
        }
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            send(sender, "&cPlayer not found: " + args[1]);
            return;
        }
        Talisman talisman = plugin.getTalismanManager().getTalisman(args[2]);
        if (talisman == null) {
            send(sender, "&cUnknown talisman: " + args[2]);
            return;
        }
        int max = plugin.getConfigManager().getMaxGiveAmount();
        int amount = 1;
        if (args.length == 4) {
            try {
                amount = Integer.parseInt(args[3]);
            } catch (NumberFormatException ex) {
                // A non-number becomes 0, so it fails the range check below with the same message.
                amount = 0;
            }
            if (amount < 1 || amount > max) {
                send(sender, "&cThe amount must be a number from 1 to " + max + ".");
                return;
            }
        }

        ItemStack item = TalismanItemBuilder.build(talisman, plugin);
        // Handed out in full stacks; what does not fit is dropped at the player's feet.
        for (int left = amount; left > 0; left -= item.getAmount()) {
            // Example with amount 100 and a stack size of 64: the first pass sets 64 and left
            // drops to 36, then the second pass sets 36 and left reaches 0. A clone is added so
            // that addItem cannot alter the stack whose amount drives the loop.
            item.setAmount(Math.min(left, item.getMaxStackSize()));
            for (ItemStack leftover : target.getInventory().addItem(item.clone()).values()) {
                target.getWorld().dropItem(target.getLocation(), leftover);
            }
        }
        // Adding items fires no event, so the new talisman's effects are queued here.
        plugin.getEffectHandler().queueRefresh(target);
        send(sender, "&aGave " + amount + " x " + talisman.getId() + " to " + target.getName() + ".");
    }

    private void reload(CommandSender sender) {
        // The file cache is cleared first so the reloads after it parse fresh files.
        plugin.getConfigHandler().reload();
        plugin.getConfigManager().reload();
        plugin.getRarityManager().reload();
        TalismanManager manager = plugin.getTalismanManager();
        // The report is sent whenever reloadTalismans invokes the callback, separately from the
        // message sent at the end of this method.
        manager.reloadTalismans(report -> send(sender, "&aTalisman items updated in " + report.durationMillis() + " ms: "
                + report.playersScanned() + " players (" + report.playersChanged() + " changed), "
                + report.chunksScanned() + " chunks, " + report.entitiesScanned() + " entities, "
                + report.containersScanned() + " containers."));
        plugin.getRulesService().reload(true);
        plugin.getEffectHandler().queueRefreshAllOnlinePlayers();
        send(sender, "&aReloaded " + manager.getTalismanIds().size() + " talismans; updating items...");
    }

    private void send(CommandSender sender, String message) {
        // The prefix is joined before deserialising, so its own colour codes are converted too.
        sender.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(plugin.getConfigManager().getPrefix() + message));
    }
}
