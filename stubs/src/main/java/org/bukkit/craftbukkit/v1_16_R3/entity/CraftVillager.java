// Stand-in for CraftBukkit's CraftVillager of v1_16_R3.
package org.bukkit.craftbukkit.v1_16_R3.entity;

public class CraftVillager extends CraftLivingEntity implements org.bukkit.entity.Villager {
}
