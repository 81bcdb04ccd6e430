// Stand-in for the Paper server: the plug-ins and @EventHandler dispatch by priority.
package standin;

import java.lang.reflect.*;
import java.util.*;
import org.bukkit.event.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginsImpl implements PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler info) {}

    private final ServerImpl server;
    final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    PluginsImpl(ServerImpl server) { this.server = server; }

    public Plugin getPlugin(String name) { return plugins.get(name); }

    /**
     * There is no enabled check here. Paper throws IllegalPluginAccessException when a disabled
     * plugin registers listeners, but this stub registers them anyway.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            if (info == null || m.isBridge() || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, info));
        }
    }

    public void callEvent(Event event) {
        List<Handler> all = new ArrayList<>(handlers);
        for (EventPriority priority : EventPriority.values()) {
            for (Handler h : all) {
                if (h.info.priority() != priority || !h.method.getParameterTypes()[0].isInstance(event) || !h.plugin.isEnabled()
                        || h.info.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
                try {
                    h.method.invoke(h.listener, event);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                    server.print("ERROR Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin.getName() + ": " + cause);
                    cause.printStackTrace();
                }
            }
        }
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        plugin.getLogger().info("Enabling " + plugin.getName());
        try {
            setEnabled(plugin, true);
        } catch (Throwable e) {
            server.print("ERROR Error occurred while enabling " + plugin.getName() + ": " + e);
            e.printStackTrace();
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getName());
        try {
            setEnabled(plugin, false);
        } catch (Throwable e) {
            server.print("ERROR Error occurred while disabling " + plugin.getName() + ": " + e);
            e.printStackTrace();
        }
        int left = server.scheduler.pending(plugin);
        server.scheduler.cancelTasks(plugin);
        handlers.removeIf(h -> h.plugin == plugin);
        // Only this stub prints this Stopped line with the count of cancelled tasks; Paper does
        // not.
        server.print("Stopped " + plugin.getName() + (left == 0 ? "" : " (" + left + " tasks it left running were cancelled)"));
    }

    /** JavaPlugin.setEnabled is protected, as in Paper; an exception from onEnable / onDisable is rethrown. */
    private static void setEnabled(Plugin plugin, boolean enabled) throws Throwable {
        Method m = JavaPlugin.class.getDeclaredMethod("setEnabled", boolean.class);
        m.setAccessible(true);
        try {
            m.invoke(plugin, enabled);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
