// Stand-in for the Bukkit API's Entity: the members the plugin calls.
package org.bukkit.entity;

import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    int getEntityId();

    World getWorld();

    boolean isDead();

    void remove();
}
