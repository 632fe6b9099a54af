// Stand-in for CraftBukkit's CraftItem of v1_20_R1.
package org.bukkit.craftbukkit.v1_20_R1.entity;

public class CraftItem extends CraftEntity implements org.bukkit.entity.Item {
}
