// Stand-in for the Paper API: a command of a plug-in (from its plugin.yml).
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    protected PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    /**
     * Returns false for a disabled plug-in, where Bukkit throws a CommandException, and ignores
     * the executor's result, which Bukkit returns.
     */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled() || executor == null) return false;
        if (getPermission() != null && !sender.hasPermission(getPermission())) {
            sender.sendMessage(Component.text("I'm sorry, but you do not have permission to perform this command."));
            return true;
        }
        executor.onCommand(sender, this, label, args);
        return true;
    }

    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    public TabCompleter getTabCompleter() { return completer; }
}
