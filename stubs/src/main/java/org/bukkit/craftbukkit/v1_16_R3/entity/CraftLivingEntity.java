// Stand-in for CraftBukkit's CraftLivingEntity of v1_16_R3.
package org.bukkit.craftbukkit.v1_16_R3.entity;

public class CraftLivingEntity extends CraftEntity implements org.bukkit.entity.LivingEntity {
}
