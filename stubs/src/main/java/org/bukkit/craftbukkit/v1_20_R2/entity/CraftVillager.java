// Stand-in for CraftBukkit's CraftVillager of v1_20_R2.
package org.bukkit.craftbukkit.v1_20_R2.entity;

public class CraftVillager extends CraftLivingEntity implements org.bukkit.entity.Villager {
}
