// Stand-in for the Bukkit API's Player: the members the plugin calls.
package org.bukkit.entity;

public interface Player extends Entity {
}
