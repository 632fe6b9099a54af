// Stand-in for CraftBukkit's CraftLivingEntity of v1_14_R1.
package org.bukkit.craftbukkit.v1_14_R1.entity;

public class CraftLivingEntity extends CraftEntity implements org.bukkit.entity.LivingEntity {
}
