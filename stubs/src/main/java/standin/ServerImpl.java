// Stand-in for the Paper server: worlds, players, plug-ins, commands and the console, in memory.
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.*;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.*;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;
import standin.item.Profile;

public final class ServerImpl implements Server {
    private final List<String> out = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, WorldImpl> worlds = new LinkedHashMap<>();
    private final Map<String, PlayerImpl> known = new HashMap<>();
    private final Map<UUID, PlayerImpl> online = new LinkedHashMap<>();
    final Map<String, PluginCommand> commands = new HashMap<>();
    public final PluginsImpl plugins = new PluginsImpl(this);
    public final SchedulerImpl scheduler = new SchedulerImpl(this);
    private final BoardImpl board = new BoardImpl();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        public void sendMessage(Component message) { print(plain(message)); }
        public boolean hasPermission(String name) { return true; }
        public String getName() { return "CONSOLE"; }
    };

    public ServerImpl() {
        for (String name : List.of("world", "world_nether")) worlds.put(name, new WorldImpl(this, name));
        Bukkit.setServer(this);
    }

    static String plain(Component c) { return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c); }

    public void print(String line) {
        System.out.println(line);
        out.add(line);
    }

    public List<String> output() {
        synchronized (out) {
            return new ArrayList<>(out);
        }
    }

    void call(Event event) { plugins.callEvent(event); }

    public void tick() {
        scheduler.tick();
        for (PlayerImpl p : new ArrayList<>(online.values())) p.tickEffects();
    }

    public PlayerImpl join(String name) {
        PlayerImpl old = known.get(name.toLowerCase(Locale.ROOT));
        // A name that is already online gets its existing player back, where Paper would instead
        // kick the old connection.
        if (old != null && old.isOnline()) return old;
        PlayerImpl p = new PlayerImpl(this, name, old);
        known.put(name.toLowerCase(Locale.ROOT), p);
        online.put(p.getUniqueId(), p);
        p.getLocation().getChunk();
        print(name + " joined the game");
        // Only PlayerJoinEvent fires here; the pre-login and login events that Paper fires before
        // it are not called.
        call(new PlayerJoinEvent(p));
        return p;
    }

    public void quit(String name) {
        PlayerImpl p = (PlayerImpl) getPlayerExact(name);
        if (p == null) return;
        call(new PlayerQuitEvent(p));
        online.remove(p.getUniqueId());
        p.online = false;
        print(name + " left the game");
    }

    /**
     * This is a snapshot copy, unlike Paper, which returns an unmodifiable live view of the online
     * players.
     */
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }
    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    public World getWorld(String name) { return worlds.get(name); }
    public Player getPlayer(UUID id) { return online.get(id); }
    public PlayerProfile createProfile(UUID id, String name) { return new Profile(id, name); }
    public PluginsImpl getPluginManager() { return plugins; }
    public SchedulerImpl getScheduler() { return scheduler; }
    public BoardImpl getScoreboardManager() { return board; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    public World getWorld(UUID id) {
        return worlds.values().stream().filter(w -> w.getUID().equals(id)).findFirst().orElse(null);
    }

    public Player getPlayerExact(String name) {
        return online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Entity getEntity(UUID id) {
        for (WorldImpl w : worlds.values()) {
            for (Entity e : w.getEntities()) if (e.getUniqueId().equals(id)) return e;
        }
        return null;
    }

    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) return false;
        try {
            return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            print("ERROR Unhandled exception executing '" + line + "' in " + command.getPlugin().getName() + ": " + e);
            e.printStackTrace();
            return true;
        }
    }

    public Inventory createInventory(InventoryHolder owner, int size) {
        return new Inv(owner, size, InventoryType.CHEST);
    }
}
