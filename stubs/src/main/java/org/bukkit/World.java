// Stand-in for the Paper API: a world.
package org.bukkit;

import java.util.*;
import org.bukkit.block.Block;
import org.bukkit.entity.*;
import org.bukkit.inventory.ItemStack;

public interface World {
    UUID getUID();
    String getName();
    boolean isChunkLoaded(int x, int z);
    Chunk getChunkAt(int x, int z);
    Chunk[] getLoadedChunks();
    List<Entity> getEntities();
    Item dropItem(Location location, ItemStack item);
    <T extends Entity> T spawn(Location location, Class<T> clazz);
    Block getBlockAt(int x, int y, int z);
}
