// Stand-in for the Paper API (not served here): armour pieces and their trim.
package org.bukkit.inventory.meta;

import org.bukkit.inventory.meta.trim.ArmorTrim;

public interface ArmorMeta extends ItemMeta {
    void setTrim(ArmorTrim trim);
    ArmorTrim getTrim();
}
