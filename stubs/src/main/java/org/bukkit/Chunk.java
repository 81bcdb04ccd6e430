// Stand-in for the Paper API: a chunk of a world.
package org.bukkit;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

public interface Chunk {
    int getX();
    int getZ();
    World getWorld();
    boolean isLoaded();
    Entity[] getEntities();
    BlockState[] getTileEntities(boolean useSnapshot);
}
