/*
 * Throttles firework rocket boosts while gliding with an elytra in the worlds listed by
 * ElytraOptimizer, using the player's item cooldown for rockets as the timer.
 */
package dev.lone.serverbooster.main;

import dev.lone.serverbooster.Main;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

public class FireworkNerfListener implements Listener
{
    private final ElytraOptimizer optimizer;
    private final int cooldownTicks;

    public FireworkNerfListener(ElytraOptimizer optimizer, int cooldownTicks)
    {
        this.optimizer = optimizer;
        this.cooldownTicks = cooldownTicks;
    }

    public void register(Plugin plugin)
    {
        ListenerRegistrar.registerListener(this, plugin);
    }

    /**
     * A rocket use while the cooldown is running is denied; otherwise the use goes ahead and the
     * cooldown starts 5 ticks later. For example, with cooldownTicks 40, a boost at tick 0 blocks
     * further rockets from tick 5 to tick 45.
     */
    @EventHandler(
            priority = EventPriority.MONITOR
    )
    private void onInteract(PlayerInteractEvent e)
    {
        if (!e.hasItem())
        {
            return;
        }
        Player p = e.getPlayer();
        if (!p.isGliding())
        {
            return;
        }
        if (!this.optimizer.worlds.contains(p.getWorld().getName()))
        {
            return;
        }
        PlayerInventory inv = p.getInventory();
        // The chestplate is checked for null before its type is read, and only the
        // elytra-plus-rocket case is handled; other items in hand pass through.
        if (inv.getChestplate() != null && inv.getChestplate().getType() == Material.ELYTRA && e.getItem().getType() == Material.FIREWORK_ROCKET)
        {
            if (p.getCooldown(Material.FIREWORK_ROCKET) > 0)
            {
                e.setUseItemInHand(Event.Result.DENY);
            }
            else
            {
                Bukkit.getScheduler().runTaskLater(Main.instance, () -> {
                    p.setCooldown(Material.FIREWORK_ROCKET, cooldownTicks);
                }, 5L);
            }
        }
    }
}
