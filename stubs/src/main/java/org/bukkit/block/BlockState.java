// Stand-in for the Paper API: the state of a block.
package org.bukkit.block;

import org.bukkit.Material;

public interface BlockState {
    Material getType();
}
