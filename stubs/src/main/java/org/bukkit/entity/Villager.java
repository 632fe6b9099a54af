// Stand-in for the Bukkit API's Villager.
package org.bukkit.entity;

public interface Villager extends LivingEntity {
}
