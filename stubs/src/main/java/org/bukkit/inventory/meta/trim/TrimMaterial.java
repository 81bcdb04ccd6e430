// Stand-in for the Paper API (not served here): armour trim materials.
package org.bukkit.inventory.meta.trim;

import org.bukkit.Keyed;
import standin.item.Ref;

public interface TrimMaterial extends Keyed {
    TrimMaterial IRON = new Ref("iron"), GOLD = new Ref("gold"), DIAMOND = new Ref("diamond"),
            NETHERITE = new Ref("netherite"), EMERALD = new Ref("emerald"), AMETHYST = new Ref("amethyst");
}
