/*
 * Loads rarity definitions into a map keyed by lower-cased id and answers lookups
 * case-insensitively. The constructor loads at once, so the config handler must be ready by then.
 * Each reload clears the map first, so a missing file or block leaves no rarities.
 */
package ft.keraune.funtalismans.manager;

import com.typesafe.config.Config;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.api.TalismanRarity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Rarities from rarities.conf: rarities { id { name, color, dropGlowColor } }.
 */
public class RarityManager {

    private final FunTalismans plugin;
    private final Map<String, TalismanRarity> rarities = new HashMap<>();

    public RarityManager(FunTalismans plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        rarities.clear();
        Config config = plugin.getConfigHandler().getConfig("rarities.conf");
        if (config == null || !config.hasPath("rarities")) {
            return;
        }
        Config block = config.getConfig("rarities");
        for (String id : block.root().keySet()) {
            try {
                Config rarity = block.getConfig(id);
                // Defaults: the name falls back to the id, the colour to an empty string so the
                // lore line is the bare name, and the drop glow colour to null.
                rarities.put(id.toLowerCase(Locale.ROOT), new TalismanRarity(id,
                        rarity.hasPath("name") ? rarity.getString("name") : id,
                        rarity.hasPath("color") ? rarity.getString("color") : "",
                        rarity.hasPath("dropGlowColor") ? rarity.getString("dropGlowColor") : null));
            } catch (Exception ex) {
                plugin.getLogger().warning("Skipping rarity " + id + ": " + ex.getMessage());
            }
        }
    }

    public TalismanRarity getRarity(String id) {
        return id == null ? null : rarities.get(id.toLowerCase(Locale.ROOT));
    }
}
