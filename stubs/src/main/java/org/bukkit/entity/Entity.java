// Stand-in for the Paper API: an entity.
package org.bukkit.entity;

import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.*;

public interface Entity {
    UUID getUniqueId();
    boolean isValid();
    boolean isDead();
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    Component customName();
    void customName(Component name);
    void setCustomNameVisible(boolean visible);
    boolean isCustomNameVisible();
    void setGlowing(boolean glowing);
    boolean isGlowing();
    void remove();
}
