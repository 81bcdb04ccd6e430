// Stand-in for the Paper API (not served here): entity attributes.
package org.bukkit.attribute;

import org.bukkit.Keyed;
import standin.item.Ref;

public interface Attribute extends Keyed {
    Attribute ARMOR = new Ref("armor"), ARMOR_TOUGHNESS = new Ref("armor_toughness"),
            ATTACK_DAMAGE = new Ref("attack_damage"), ATTACK_SPEED = new Ref("attack_speed"),
            KNOCKBACK_RESISTANCE = new Ref("knockback_resistance"), LUCK = new Ref("luck"),
            MAX_HEALTH = new Ref("max_health"), MOVEMENT_SPEED = new Ref("movement_speed");
}
