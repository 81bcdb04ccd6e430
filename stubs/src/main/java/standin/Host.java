// Stand-in for the Paper server: starts the plug-in of plugin.yml, runs console lines and ticks.
package standin;

import com.sk89q.worldedit.bukkit.WorldEditPlugin;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import java.io.*;
import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;
import me.clip.placeholderapi.PlaceholderAPIPlugin;
import org.bukkit.*;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.yaml.snakeyaml.Yaml;

public final class Host {
    private final ServerImpl server = new ServerImpl();
    private final File workDir;
    private JavaPlugin plugin;
    private boolean stopped;

    private Host(File workDir) { this.workDir = workDir; }

    /** A new server: the stand-in WorldEdit + WorldGuard and PlaceholderAPI when asked, then the plug-in of plugin.yml. */
    public static Host start(File workDir, boolean worldGuard, boolean placeholderApi) {
        Host h = new Host(workDir);
        try {
            if (worldGuard) {
                h.load(new WorldEditPlugin(), "WorldEdit", true);
                h.load(new WorldGuardPlugin(), "WorldGuard", true);
            }
            if (placeholderApi) h.load(new PlaceholderAPIPlugin(), "PlaceholderAPI", true);
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            Map<String, Object> yml;
            try (InputStream in = cl.getResourceAsStream("plugin.yml")) {
                yml = new Yaml().load(in);
            }
            // Unlike Paper, plugin.yml depend entries are not checked here, and the main class
            // shares this thread's class loader instead of getting its own.
            h.plugin = h.load((JavaPlugin) Class.forName((String) yml.get("main"), true, cl).getConstructor().newInstance(), (String) yml.get("name"), false);
            Constructor<PluginCommand> make = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
            make.setAccessible(true);
            Map<?, ?> commands = (Map<?, ?>) yml.getOrDefault("commands", Map.of());
            for (Map.Entry<?, ?> e : commands.entrySet()) {
                Map<?, ?> spec = e.getValue() instanceof Map<?, ?> m ? m : Map.of();
                PluginCommand command = make.newInstance(e.getKey(), h.plugin);
                // Only permission and aliases are read from a command entry here; description,
                // usage and permission-message, which Paper uses, are ignored.
                command.setPermission((String) spec.get("permission"));
                List<String> labels = new ArrayList<>(List.of(command.getName()));
                if (spec.get("aliases") instanceof List<?> aliases) aliases.forEach(a -> labels.add(a.toString()));
                // Labels go in only bare and lower-cased; Paper also registers a
                // plugin-name-prefixed label, so a command that loses a label clash stays
                // reachable there.
                for (String label : labels) h.server.commands.putIfAbsent(label.toLowerCase(Locale.ROOT), command);
            }
            h.server.plugins.enablePlugin(h.plugin);
            return h;
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("The server could not start", e);
        }
    }

    private JavaPlugin load(JavaPlugin p, String name, boolean enable) throws ReflectiveOperationException {
        Logger logger = new Logger(name, null) {
            public void log(LogRecord r) {
                Throwable t = r.getThrown();
                String level = r.getLevel() == Level.SEVERE ? "ERROR " : r.getLevel() == Level.WARNING ? "WARN " : "";
                server.print(level + "[" + name + "] " + new SimpleFormatter().formatMessage(r) + (t == null ? "" : ": " + t));
                if (t != null) t.printStackTrace();
            }
        };
        Method init = JavaPlugin.class.getDeclaredMethod("init", Server.class, String.class, File.class, Logger.class);
        init.setAccessible(true);
        init.invoke(p, server, name, new File(workDir, "plugins/" + name), logger);
        server.plugins.plugins.put(name, p);
        logger.info("Loading " + name);
        p.onLoad();
        if (enable) server.plugins.enablePlugin(p);
        return p;
    }

    public ServerImpl server() { return server; }
    public JavaPlugin plugin() { return plugin; }
    /** A player joins "world" at 0.5, 64, 0.5 (or where they left); PlayerJoinEvent. */
    public PlayerImpl join(String name) { return server.join(name); }
    public void quit(String name) { server.quit(name); }
    public List<String> output() { return server.output(); }

    public void tick(int ticks) {
        for (int i = 0; i < ticks && !stopped; i++) server.tick();
    }

    /** Runs one console line and returns the lines printed meanwhile. */
    public List<String> run(String line) {
        int from = server.output().size();
        String[] w = line.trim().split("\\s+");
        PlayerImpl p = w.length > 1 ? (PlayerImpl) server.getPlayerExact(w[1]) : null;
        // join, quit and effects are console words only here; vanilla gamemode instead takes the
        // mode first and the player second.
        switch (w[0]) {
            case "join" -> {
                if (w.length > 1) join(w[1]);
            }
            case "quit" -> quit(w.length > 1 ? w[1] : "");
            case "stop" -> stop();
            case "gamemode" -> {
                GameMode mode = Arrays.stream(GameMode.values()).filter(m -> w.length > 2 && m.name().equalsIgnoreCase(w[2])).findFirst().orElse(null);
                if (p == null || mode == null) server.print("Usage: gamemode <online player> <survival|creative|adventure|spectator>");
                else p.setGameMode(mode);
            }
            case "effects" -> {
                if (p == null) server.print("Usage: effects <online player>");
                else if (p.getActivePotionEffects().isEmpty()) server.print(p.getName() + ": no effects");
                else for (PotionEffect e : p.getActivePotionEffects()) {
                    server.print(p.getName() + ": " + e.getType().getKey() + " amplifier " + e.getAmplifier() + " duration " + e.getDuration());
                }
            }
            default -> {
                if (!server.dispatchCommand(server.getConsoleSender(), line)) server.print("Unknown command: " + w[0]);
            }
        }
        List<String> all = server.output();
        return all.subList(from, all.size());
    }

    /** Disables the plug-ins, last loaded first; the server cancels any task a plug-in left running. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        List<Plugin> all = new ArrayList<>(server.plugins.plugins.values());
        Collections.reverse(all);
        for (Plugin p : all) server.plugins.disablePlugin(p);
    }

    /** Options --worldguard, --placeholderapi; 20 ticks a second; console lines from standard input until stop or its end. */
    public static void main(String[] args) throws InterruptedException {
        List<String> options = List.of(args);
        Host h = start(new File("").getAbsoluteFile(), options.contains("--worldguard"), options.contains("--placeholderapi"));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                in.lines().forEach(lines::add);
            } catch (IOException | UncheckedIOException ignored) {
                // the input ended
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        for (long next = System.nanoTime(); !h.stopped; next += 50_000_000L) {
            for (String l; !h.stopped && (l = lines.poll()) != null; ) if (!l.isBlank()) h.run(l);
            h.tick(1);
            Thread.sleep(Math.max(0, (next + 50_000_000L - System.nanoTime()) / 1_000_000L));
        }
    }
}
