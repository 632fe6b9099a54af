// Stand-in for CraftBukkit's CraftItem of v1_20_R3.
package org.bukkit.craftbukkit.v1_20_R3.entity;

public class CraftItem extends CraftEntity implements org.bukkit.entity.Item {
}
