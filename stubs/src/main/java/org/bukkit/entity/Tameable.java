// Stand-in for the Bukkit API's Tameable.
package org.bukkit.entity;

public interface Tameable extends LivingEntity {
    boolean isTamed();
}
