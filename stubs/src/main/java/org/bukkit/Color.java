// Stand-in for the Paper API (not served here): an RGB colour.
package org.bukkit;

public final class Color {
    private final int rgb;

    private Color(int rgb) { this.rgb = rgb; }

    public static Color fromRGB(int rgb) {
        if (rgb >> 24 != 0) throw new IllegalArgumentException("Extraneous data in: " + rgb);
        return new Color(rgb);
    }

    @Override
    public boolean equals(Object o) { return o instanceof Color c && c.rgb == rgb; }

    @Override
    public int hashCode() { return rgb; }
}
