// Stand-in for the Paper API (not served here): firework rockets.
package org.bukkit.inventory.meta;

public interface FireworkMeta extends ItemMeta {
    void setPower(int power);
}
