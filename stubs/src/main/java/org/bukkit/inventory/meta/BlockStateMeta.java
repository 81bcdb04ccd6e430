// Stand-in for the Paper API (not served here): the block state carried by a block item.
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

public interface BlockStateMeta extends ItemMeta {
    BlockState getBlockState();
    void setBlockState(BlockState blockState);
}
