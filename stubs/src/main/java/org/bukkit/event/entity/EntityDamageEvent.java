// Stand-in for the Bukkit server API, written for LastLocation; not the real Bukkit.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntityDamageEvent extends Event {
    /**
     * Only three causes and no damage amount exist here, unlike Bukkit's event.
     */
    public enum DamageCause { ENTITY_ATTACK, PROJECTILE, SUFFOCATION }

    private final Entity entity;
    private final DamageCause cause;
    private boolean cancelled;

    public EntityDamageEvent(Entity entity, DamageCause cause) {
        this.entity = entity;
        this.cause = cause;
    }

    public Entity getEntity() { return entity; }
    public DamageCause getCause() { return cause; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
