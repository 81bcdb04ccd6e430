// Stand-in for the Paper server: entities (items on the ground, frames, living entities, armor stands).
package standin;

import java.util.*;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.*;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent.*;
import org.bukkit.inventory.*;
import org.bukkit.potion.*;

abstract class EntityImpl implements Entity {
    final ServerImpl server;
    private final UUID id;
    Location location;
    private Component name;
    private boolean nameVisible, glowing;
    boolean added, removed;

    EntityImpl(ServerImpl server, Location location, UUID id) {
        this.server = server;
        this.location = location.clone();
        this.id = id;
    }

    public UUID getUniqueId() { return id; }
    public boolean isValid() { return added && !removed; }
    public boolean isDead() { return removed; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public Component customName() { return name; }
    public void customName(Component name) { this.name = name; }
    public void setCustomNameVisible(boolean visible) { nameVisible = visible; }
    public boolean isCustomNameVisible() { return nameVisible; }
    public void setGlowing(boolean glowing) { this.glowing = glowing; }
    public boolean isGlowing() { return glowing; }

    /**
     * Always true here, with no event; Paper returns false for a removed entity or one carrying
     * passengers.
     */
    public boolean teleport(Location to) {
        location = to.clone();
        to.getChunk();
        return true;
    }

    public void remove() {
        removed = true;
        ((WorldImpl) getWorld()).remove(this);
    }

    static final class ItemImpl extends EntityImpl implements Item {
        private ItemStack stack;

        ItemImpl(ServerImpl server, Location location, ItemStack stack) {
            super(server, location, UUID.randomUUID());
            this.stack = stack.clone();
        }

        public ItemStack getItemStack() { return stack.clone(); }
        public void setItemStack(ItemStack stack) { this.stack = stack.clone(); }
    }

    static final class FrameImpl extends EntityImpl implements ItemFrame {
        private ItemStack item;

        FrameImpl(ServerImpl server, Location location) { super(server, location, UUID.randomUUID()); }

        public ItemStack getItem() { return Inv.copy(item); }
        public void setItem(ItemStack item) { this.item = Inv.copy(item); }
    }

    abstract static class LivingImpl extends EntityImpl implements LivingEntity {
        final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
        double health = 20;

        LivingImpl(ServerImpl server, Location location, UUID id) { super(server, location, id); }

        public double getHealth() { return health; }
        public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
        public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }
        public void removePotionEffect(PotionEffectType type) { end(type, Cause.PLUGIN, Action.REMOVED); }

        /**
         * Any new effect replaces the old one of its type here, whatever its level or time; Paper
         * keeps a stronger or longer effect rather than overwriting it.
         */
        public boolean addPotionEffect(PotionEffect effect) {
            PotionEffect old = effects.get(effect.getType());
            if (cancelled(old, effect, Cause.PLUGIN, old == null ? Action.ADDED : Action.CHANGED)) return false;
            effects.put(effect.getType(), effect);
            return true;
        }

        void end(PotionEffectType type, Cause cause, Action action) {
            PotionEffect old = effects.get(type);
            if (old != null && !cancelled(old, null, cause, action)) effects.remove(type, old);
        }

        void clearEffects(Cause cause) {
            for (PotionEffectType type : new ArrayList<>(effects.keySet())) end(type, cause, Action.CLEARED);
        }

        private boolean cancelled(PotionEffect old, PotionEffect now, Cause cause, Action action) {
            EntityPotionEffectEvent event = new EntityPotionEffectEvent(this, old, now, cause, action, true);
            server.call(event);
            return event.isCancelled();
        }

        /** One tick of every timed effect; an effect whose time is up expires. */
        void tickEffects() {
            for (PotionEffect e : new ArrayList<>(effects.values())) {
                int d = e.getDuration();
                if (d == PotionEffect.INFINITE_DURATION || effects.get(e.getType()) != e) continue;
                if (d <= 1) end(e.getType(), Cause.EXPIRATION, Action.REMOVED);
                else effects.put(e.getType(), new PotionEffect(e.getType(), d - 1, e.getAmplifier(), e.isAmbient(), e.hasParticles(), e.hasIcon()));
            }
        }
    }

    static final class StandImpl extends LivingImpl implements ArmorStand {
        /**
         * This equipment's holder is null here, unlike Paper, where an armor stand's
         * EntityEquipment.getHolder returns the stand.
         */
        private final Inv.PlayerInv equipment = new Inv.PlayerInv(null);

        StandImpl(ServerImpl server, Location location) { super(server, location, UUID.randomUUID()); }

        public EntityEquipment getEquipment() { return equipment; }
    }
}
