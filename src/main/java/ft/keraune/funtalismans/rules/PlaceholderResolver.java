/*
 * Expands placeholder tokens in rule text for a player and an optional target. The constructor
 * looks up PlaceholderAPI once through reflection and keeps its static methods. resolve first
 * rewrites %target_...% tokens against the target, then hands the text to PlaceholderAPI. It falls
 * back to a few built-in %player_...% tokens when PlaceholderAPI is absent or a call throws.
 */
package ft.keraune.funtalismans.rules;

import ft.keraune.funtalismans.FunTalismans;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class PlaceholderResolver {
    /**
     * Captures the part after target_, so %target_player_name% becomes %player_name% resolved for
     * the target.
     */
    private static final Pattern TARGET_PLACEHOLDER = Pattern.compile("%target_([^%]+)%");

    private final boolean papi;
    /**
     * Null when PlaceholderAPI is missing or its class could not be loaded; invoke turns a null
     * method into an exception that the callers catch.
     */
    private final Method setPlaceholdersMethod;
    private final Method setRelationalPlaceholdersMethod;

    public PlaceholderResolver(FunTalismans plugin) {
        Plugin papiPlugin = plugin.getServer().getPluginManager().getPlugin("PlaceholderAPI");
        if (papiPlugin == null || !papiPlugin.isEnabled()) {
            this.papi = false;
            this.setPlaceholdersMethod = null;
            this.setRelationalPlaceholdersMethod = null;
            return;
        }

        Method setPlaceholders = null;
        Method setRelationalPlaceholders = null;
        boolean available = false;
        try {
            // The class is found by name through PlaceholderAPI's own class loader and is not
            // initialised here.
            ClassLoader classLoader = papiPlugin.getClass().getClassLoader();
            Class<?> placeholderApiClass = Class.forName("me.clip.placeholderapi.PlaceholderAPI", false, classLoader);
            setPlaceholders = placeholderApiClass.getMethod("setPlaceholders", OfflinePlayer.class, String.class);
            try {
                setRelationalPlaceholders = placeholderApiClass.getMethod(
                        "setRelationalPlaceholders",
                        Player.class,
                        Player.class,
                        String.class
                );
            } catch (NoSuchMethodException ignored) {
                // PlaceholderAPI versions without relational placeholder support
            }
            // Relational support is optional: papi becomes true once setPlaceholders is found,
            // even if the relational method was not.
            available = true;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // PlaceholderAPI classes could not be loaded.
        }
        this.papi = available;
        this.setPlaceholdersMethod = setPlaceholders;
        this.setRelationalPlaceholdersMethod = setRelationalPlaceholders;
    }

    public boolean isPapiAvailable() {
        return papi;
    }

    /**
     * Null or empty text yields "". Relational placeholders run only when there is a target and a
     * method to call; a failure in either PlaceholderAPI call discards any partial output and
     * resolves built-ins on the target-expanded text.
     */
    public String resolve(Player player, Player targetOrNull, String text) {
        if (text == null || text.isEmpty()) return "";

        String withTargets = replaceTargetPlaceholders(targetOrNull, text);

        if (papi) {
            try {
                String resolved = withTargets;
                if (targetOrNull != null && setRelationalPlaceholdersMethod != null) {
                    resolved = invoke(setRelationalPlaceholdersMethod, player, targetOrNull, resolved);
                }
                return invoke(setPlaceholdersMethod, player, resolved);
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
                // Fall back to the built-in placeholders below.
            }
        }

        return resolveBuiltIns(player, withTargets);
    }

    private String replaceTargetPlaceholders(Player targetOrNull, String text) {
        if (targetOrNull == null) return text;
        Matcher matcher = TARGET_PLACEHOLDER.matcher(text);
        StringBuffer output = new StringBuffer();
        while (matcher.find()) {
            String token = "%" + matcher.group(1) + "%";
            String replacement;
            if (papi) {
                try {
                    replacement = invoke(setPlaceholdersMethod, targetOrNull, token);
                } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
                    replacement = resolveBuiltInSingle(targetOrNull, token);
                }
            } else {
                replacement = resolveBuiltInSingle(targetOrNull, token);
            }
            // quoteReplacement stops '$' and backslashes in the resolved value from being read as
            // group references by appendReplacement.
            matcher.appendReplacement(output, Matcher.quoteReplacement(replacement == null ? "" : replacement));
        }
        matcher.appendTail(output);
        return output.toString();
    }

    /**
     * The methods are static, hence the null receiver; a non-String result becomes an empty
     * string.
     */
    private String invoke(Method method, Object... arguments) throws ReflectiveOperationException {
        if (method == null) throw new NoSuchMethodException("PlaceholderAPI method is unavailable");
        Object result = method.invoke(null, arguments);
        return result instanceof String value ? value : "";
    }

    /**
     * Only these four tokens are replaced; a null game mode is written as SURVIVAL.
     */
    private String resolveBuiltIns(Player player, String text) {
        String resolved = text.replace("%player_name%", player.getName());
        resolved = resolved.replace("%player_world%", player.getWorld().getName());
        resolved = resolved.replace("%player_uuid%", player.getUniqueId().toString());
        GameMode gameMode = player.getGameMode();
        return resolved.replace("%player_gm%", gameMode != null ? gameMode.name() : "SURVIVAL");
    }

    private String resolveBuiltInSingle(Player player, String token) {
        return resolveBuiltIns(player, token);
    }
}
