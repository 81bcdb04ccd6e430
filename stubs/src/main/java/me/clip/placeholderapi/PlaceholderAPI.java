// Stand-in for PlaceholderAPI 2.11: player placeholders from the player's own state.
package me.clip.placeholderapi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%\\s]+)%");

    public static String setPlaceholders(OfflinePlayer player, String text) { return replace(player, text, ""); }
    /**
     * The first player is ignored here; PlaceholderAPI passes both players to a relational
     * expansion.
     */
    public static String setRelationalPlaceholders(Player one, Player two, String text) { return replace(two, text, "rel_"); }

    // Unknown placeholders, and the live ones of an offline player, stay as written.
    private static String replace(OfflinePlayer player, String text, String prefix) {
        if (text == null || player == null) return text;
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String key = m.group(1);
            Object v = key.startsWith(prefix) ? value(player, key.substring(prefix.length())) : null;
            m.appendReplacement(out, Matcher.quoteReplacement(v == null ? m.group() : v.toString()));
        }
        return m.appendTail(out).toString();
    }

    /**
     * Only these player keys resolve here, whereas PlaceholderAPI asks the registered expansion
     * for each identifier.
     */
    private static Object value(OfflinePlayer offline, String key) {
        if (key.equals("player_name")) return offline.getName();
        if (key.equals("player_uuid")) return offline.getUniqueId();
        if (!(offline instanceof Player p)) return null;
        return switch (key) {
            case "player_world" -> p.getWorld().getName();
            case "player_gamemode" -> p.getGameMode();
            case "player_health" -> p.getHealth();
            case "player_level" -> p.getLevel();
            case "player_x" -> p.getLocation().getBlockX();
            case "player_y" -> p.getLocation().getBlockY();
            case "player_z" -> p.getLocation().getBlockZ();
            default -> null;
        };
    }
}
