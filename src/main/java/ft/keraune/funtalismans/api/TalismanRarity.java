package ft.keraune.funtalismans.api;

/**
 * A rarity from rarities.conf. The colour is an '&' colour code put before the name in the lore;
 * the drop glow colour is a ChatColor name used for dropped talismans.
 */
public class TalismanRarity {
    private final String id;
    private final String name;
    private final String color;
    private final String dropGlowColor;

    public TalismanRarity(String id, String name, String color, String dropGlowColor) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.dropGlowColor = dropGlowColor;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    public String getDropGlowColor() {
        return dropGlowColor;
    }
}
