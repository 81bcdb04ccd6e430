// Stand-in for the Paper API: plug-ins and event dispatch.
package org.bukkit.plugin;

import org.bukkit.event.*;

public interface PluginManager {
    Plugin getPlugin(String name);
    void registerEvents(Listener listener, Plugin plugin);
    void callEvent(Event event);
}
