// Stand-in for the Bukkit API's EntityType: the types the plugin and the stand-in server use.
package org.bukkit.entity;

public enum EntityType {
    PLAYER(true), DROPPED_ITEM(false), ARROW(false), SPECTRAL_ARROW(false), LLAMA_SPIT(false), ITEM_FRAME(false),
    ARMOR_STAND(true), ENDER_DRAGON(true), VILLAGER(true), ZOMBIE(true), SKELETON(true), CREEPER(true), COW(true),
    PIG(true), SHEEP(true), WOLF(true), EXPERIENCE_ORB(false), UNKNOWN(false);

    private final boolean alive;

    EntityType(boolean alive) {
        this.alive = alive;
    }

    public boolean isAlive() {
        return alive;
    }
}
