// Stand-in for LoneLibs' MinecraftVersion: the running version, read from the CraftBukkit package.
package dev.lone.LoneLibs.nbt.nbtapi.utils;

import org.bukkit.Bukkit;

/**
 * Lists only the emulated versions, unlike the library's enum, which includes older ones.
 */
public enum MinecraftVersion {
    UNKNOWN(0), MC1_14_R1(1141), MC1_15_R1(1151), MC1_16_R3(1163), MC1_17_R1(1171), MC1_18_R2(1182),
    MC1_19_R2(1192), MC1_19_R3(1193), MC1_20_R1(1201), MC1_20_R2(1202), MC1_20_R3(1203);

    private final int versionId;

    MinecraftVersion(int versionId) {
        this.versionId = versionId;
    }

    public int getVersionId() {
        return versionId;
    }

    public static MinecraftVersion getVersion() {
        String pkg = Bukkit.getServer().getClass().getPackage().getName();
        try {
            return valueOf("MC" + pkg.substring(pkg.lastIndexOf('.') + 2));
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }

    public static boolean isAtLeastVersion(MinecraftVersion version) {
        return getVersion().getVersionId() >= version.getVersionId();
    }
}
