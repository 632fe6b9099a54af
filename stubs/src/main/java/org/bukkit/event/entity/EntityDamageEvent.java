// Stand-in for the Bukkit API's EntityDamageEvent.
package org.bukkit.event.entity;

import java.util.Map;

import com.google.common.base.Function;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    public enum DamageCause {
        ENTITY_ATTACK, CUSTOM
    }

    public enum DamageModifier {
        BASE
    }

    private final DamageCause cause;
    private final Map<DamageModifier, Double> modifiers;
    private boolean cancelled;

    /**
     * modifierFunctions is ignored and neither map is checked, unlike Bukkit, which requires a
     * BASE entry and matching key sets.
     */
    public EntityDamageEvent(Entity damagee, DamageCause cause, Map<DamageModifier, Double> modifiers,
                             Map<DamageModifier, ? extends Function<? super Double, Double>> modifierFunctions) {
        super(damagee);
        this.cause = cause;
        this.modifiers = modifiers;
    }

    public DamageCause getCause() {
        return cause;
    }

    public double getDamage() {
        return modifiers.getOrDefault(DamageModifier.BASE, 0.0);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
