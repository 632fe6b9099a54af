// Stand-in for the Bukkit API's LivingEntity: the members the plugin calls.
package org.bukkit.entity;

import org.bukkit.Location;

public interface LivingEntity extends Entity {
    void setAI(boolean ai);

    boolean hasAI();

    boolean isLeashed();

    Location getEyeLocation();
}
