// Stand-in for CraftBukkit's CraftLivingEntity of v1_20_R2.
package org.bukkit.craftbukkit.v1_20_R2.entity;

public class CraftLivingEntity extends CraftEntity implements org.bukkit.entity.LivingEntity {
}
