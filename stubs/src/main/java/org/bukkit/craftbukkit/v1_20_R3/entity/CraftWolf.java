// Stand-in for CraftBukkit's CraftWolf of v1_20_R3 (a tameable animal).
package org.bukkit.craftbukkit.v1_20_R3.entity;

public class CraftWolf extends CraftLivingEntity implements org.bukkit.entity.Tameable {
}
