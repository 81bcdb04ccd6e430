// Stand-in for the Paper API: a command.
package org.bukkit.command;

public abstract class Command {
    private final String name;
    private String permission;

    protected Command(String name) { this.name = name; }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public String getName() { return name; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }
}
