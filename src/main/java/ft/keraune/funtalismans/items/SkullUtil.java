package ft.keraune.funtalismans.items;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import ft.keraune.funtalismans.FunTalismans;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Textured heads: a material written as basehead-<texture> becomes a player head whose profile
 * carries that texture value.
 */
public final class SkullUtil {

    private static final String PREFIX = "basehead-";
    private static boolean warned;

    private SkullUtil() {
    }

    public static boolean isBaseHead(String material) {
        return material != null && material.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
    }

    /**
     * Warns once when a texture cannot be applied, until resetWarning().
     */
    public static void applyTexture(ItemMeta meta, String material, FunTalismans plugin) {
        String texture = material.substring(PREFIX.length());
        try {
            // The same texture always gets the same profile id, so equal heads stay equal.
            PlayerProfile profile = Bukkit.createProfile(UUID.nameUUIDFromBytes(texture.getBytes(StandardCharsets.UTF_8)), null);
            profile.setProperty(new ProfileProperty("textures", texture));
            ((SkullMeta) meta).setPlayerProfile(profile);
        } catch (Exception ex) {
            if (!warned) {
                warned = true;
                plugin.getLogger().warning("Could not apply a head texture: " + ex.getMessage());
            }
        }
    }

    public static void resetWarning() {
        warned = false;
    }
}
