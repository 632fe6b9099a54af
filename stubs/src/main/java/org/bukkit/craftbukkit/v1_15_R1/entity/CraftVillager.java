// Stand-in for CraftBukkit's CraftVillager of v1_15_R1.
package org.bukkit.craftbukkit.v1_15_R1.entity;

public class CraftVillager extends CraftLivingEntity implements org.bukkit.entity.Villager {
}
