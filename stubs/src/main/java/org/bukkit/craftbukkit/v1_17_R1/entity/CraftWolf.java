// Stand-in for CraftBukkit's CraftWolf of v1_17_R1 (a tameable animal).
package org.bukkit.craftbukkit.v1_17_R1.entity;

public class CraftWolf extends CraftLivingEntity implements org.bukkit.entity.Tameable {
}
