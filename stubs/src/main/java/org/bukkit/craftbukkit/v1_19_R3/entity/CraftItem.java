// Stand-in for CraftBukkit's CraftItem of v1_19_R3.
package org.bukkit.craftbukkit.v1_19_R3.entity;

public class CraftItem extends CraftEntity implements org.bukkit.entity.Item {
}
