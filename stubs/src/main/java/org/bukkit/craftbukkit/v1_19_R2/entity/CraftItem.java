// Stand-in for CraftBukkit's CraftItem of v1_19_R2.
package org.bukkit.craftbukkit.v1_19_R2.entity;

public class CraftItem extends CraftEntity implements org.bukkit.entity.Item {
}
