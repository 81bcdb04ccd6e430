// Stand-in for the Paper API: a command.
package org.bukkit.command;

import java.util.*;

public abstract class Command {
    private final String name;
    private String permission;
    private List<String> aliases = new ArrayList<>();

    protected Command(String name) { this.name = name; }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public String getName() { return name; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }
    public List<String> getAliases() { return aliases; }
    public Command setAliases(List<String> aliases) { this.aliases = new ArrayList<>(aliases); return this; }
}
