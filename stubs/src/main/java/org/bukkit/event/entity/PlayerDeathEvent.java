// Stand-in for the Paper API: fired when a player dies.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends EntityEvent {
    private final List<ItemStack> drops;

    public PlayerDeathEvent(Player player, List<ItemStack> drops) {
        super(player);
        this.drops = drops;
    }

    public Player getEntity() { return (Player) entity; }
    public List<ItemStack> getDrops() { return drops; }
}
