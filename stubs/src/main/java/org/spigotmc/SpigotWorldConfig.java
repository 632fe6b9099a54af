// Stand-in for Spigot's SpigotWorldConfig: the per-world settings the plugin overrides (spigot.yml defaults).
package org.spigotmc;

public class SpigotWorldConfig {
    public byte mobSpawnRange = 8;
    public boolean tickInactiveVillagers = true;
    public int animalActivationRange = 32;
    public int monsterActivationRange = 32;
    public int raiderActivationRange = 48;
    public int miscActivationRange = 16;
}
