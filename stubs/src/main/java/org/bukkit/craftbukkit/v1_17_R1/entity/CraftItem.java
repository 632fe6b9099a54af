// Stand-in for CraftBukkit's CraftItem of v1_17_R1.
package org.bukkit.craftbukkit.v1_17_R1.entity;

public class CraftItem extends CraftEntity implements org.bukkit.entity.Item {
}
