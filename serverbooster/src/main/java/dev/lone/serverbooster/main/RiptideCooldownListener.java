/*
 * Puts the trident on a cooldown after a riptide launch, but only when the player is gliding
 * during a storm in a configured world, wears an elytra and holds a riptide trident in either
 * hand. register must be called before any event reaches this listener. The world list comes from
 * the ElytraOptimizer settings, and the cooldown length in ticks comes from the constructor.
 */
package dev.lone.serverbooster.main;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerRiptideEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public class RiptideCooldownListener implements Listener
{
    private final ElytraOptimizer settings;
    private final int cooldownTicks;

    public RiptideCooldownListener(ElytraOptimizer settings, int cooldownTicks)
    {
        this.settings = settings;
        this.cooldownTicks = cooldownTicks;
    }

    public void register(Plugin plugin)
    {
        ListenerRegistrar.registerListener(this, plugin);
    }

    /**
     * MONITOR runs after the other handlers; each failed condition returns without touching the
     * cooldown.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    private void onPlayerRiptide(PlayerRiptideEvent event)
    {
        Player p = event.getPlayer();
        if(!p.getWorld().hasStorm())
            return;
        if(!p.isGliding())
            return;
        if(!settings.worlds.contains(p.getWorld().getName()))
            return;

        PlayerInventory inv = p.getInventory();
        if(inv.getChestplate() == null || inv.getChestplate().getType() != Material.ELYTRA)
            return;

        if(!(hasRiptideTrident(inv.getItemInMainHand()) || hasRiptideTrident(inv.getItemInOffHand())))
            return;

        // An active cooldown is left as it is, so repeated launches do not extend it.
        if(p.getCooldown(Material.TRIDENT) > 0)
            return;

        p.setCooldown(Material.TRIDENT, cooldownTicks);
    }

    /**
     * False for anything that is not a trident or that has no meta; otherwise true only if Riptide
     * is present.
     */
    private static boolean hasRiptideTrident(ItemStack item)
    {
        if(item.getType() != Material.TRIDENT)
            return false;
        if(!item.hasItemMeta())
            return false;
        ItemMeta meta = item.getItemMeta();
        if(meta == null)
            return false;
        return meta.hasEnchant(Enchantment.RIPTIDE);
    }
}
