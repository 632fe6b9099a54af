// Stand-in for CraftBukkit's CraftWolf of v1_19_R2 (a tameable animal).
package org.bukkit.craftbukkit.v1_19_R2.entity;

public class CraftWolf extends CraftLivingEntity implements org.bukkit.entity.Tameable {
}
