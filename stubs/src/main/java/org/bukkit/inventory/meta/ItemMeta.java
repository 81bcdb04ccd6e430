// Stand-in for the Paper API (not served here): the data an item carries beyond its type and amount.
package org.bukkit.inventory.meta;

import com.google.common.collect.Multimap;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.text.Component;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends Cloneable, PersistentDataHolder {
    boolean hasDisplayName();
    Component displayName();
    void displayName(Component displayName);
    List<Component> lore();
    void lore(List<? extends Component> lore);
    int getCustomModelData();
    void setCustomModelData(Integer data);
    Boolean getEnchantmentGlintOverride();
    void setEnchantmentGlintOverride(Boolean override);
    boolean isGlider();
    void setGlider(boolean glider);
    boolean hasMaxStackSize();
    int getMaxStackSize();
    void setMaxStackSize(Integer max);
    boolean isUnbreakable();
    void setUnbreakable(boolean unbreakable);
    void addItemFlags(ItemFlag... itemFlags);
    Set<ItemFlag> getItemFlags();
    Multimap<Attribute, AttributeModifier> getAttributeModifiers();
    Collection<AttributeModifier> getAttributeModifiers(Attribute attribute);
    boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier);
    int getEnchantLevel(Enchantment ench);
    Map<Enchantment, Integer> getEnchants();
    boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);
    ItemMeta clone();
}
