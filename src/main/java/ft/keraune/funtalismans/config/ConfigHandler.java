package ft.keraune.funtalismans.config;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import ft.keraune.funtalismans.FunTalismans;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the HOCON files of the data folder. A missing file is first copied from the jar's
 * defaults. Parsed files are cached until reload().
 */
public final class ConfigHandler {

    private final FunTalismans plugin;
    private final Map<String, Config> cache = new HashMap<>();

    public ConfigHandler(FunTalismans plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns null, after a warning, when the file cannot be read or parsed.
     */
    public Config getConfig(String fileName) {
        Config cached = cache.get(fileName);
        if (cached != null) {
            return cached;
        }

        File file = new File(plugin.getDataFolder(), fileName);
        try {
            if (!file.exists()) {
                plugin.saveResource(fileName, false);
            }
            Config config = ConfigFactory.parseFile(file).resolve();
            cache.put(fileName, config);
            return config;
        } catch (Exception ex) {
            plugin.getLogger().warning("Could not read " + fileName + ": " + ex.getMessage());
            return null;
        }
    }

    public void reload() {
        cache.clear();
    }
}
