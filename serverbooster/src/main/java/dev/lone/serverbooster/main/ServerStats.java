/*
 * Reads a player's ping and the server's recent TPS through reflection. The classes, methods and
 * fields are resolved once, in the constructor of a lazily created singleton. From 1.17 on, ping
 * comes from Player.getPing and TPS from the unversioned MinecraftServer class. Before that, both
 * come from version-specific CraftBukkit and server classes whose package suffix is taken from the
 * running server. Lookup failures are only logged, and the getters return fixed fallback values
 * when a reflective call fails.
 */
package dev.lone.serverbooster.main;

import dev.lone.LoneLibs.nbt.nbtapi.utils.MinecraftVersion;
import dev.lone.serverbooster.Main;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.lang.reflect.MethodUtils;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class ServerStats
{
    private static ServerStats instance = null;
    private static String nmsVersion;
    //Ping
    private static Class craftPlayerClass, entityPlayerClass;
    private Method getHandleMethod;
    private Field pingField;
    //TPS
    private static Class minecraftServerClass;
    private Method getServerMethod;
    private Field recentTpsField;
    //1.17
    private Method getPingMethod;

    public ServerStats()
    {
        nmsVersion = Bukkit.getServer().getClass().getPackage().getName();
        // Keeps the segment after the last dot: org.bukkit.craftbukkit.v1_16_R3 gives v1_16_R3.
        nmsVersion = nmsVersion.substring(nmsVersion.lastIndexOf(".") + 1);

        try
        {
            // This check and Main.is1_17OrNewer in getPing must agree, since getPing uses only the
            // members set by one branch here.
            if (MinecraftVersion.getVersion().getVersionId() >= MinecraftVersion.MC1_17_R1.getVersionId())
            {
                getPingMethod = MethodUtils.getAccessibleMethod(Player.class, "getPing", new Class[0]);
            }
            else
            {
                craftPlayerClass = Class.forName("org.bukkit.craftbukkit." + nmsVersion + ".entity.CraftPlayer");
                entityPlayerClass = Class.forName("net.minecraft.server." + nmsVersion + ".EntityPlayer");
                getHandleMethod = craftPlayerClass.getMethod("getHandle");
                pingField = entityPlayerClass.getField("ping");
            }
            if (Main.is1_17OrNewer)
            {
                minecraftServerClass = Class.forName("net.minecraft.server.MinecraftServer");
            }
            else
            {
                minecraftServerClass = Class.forName("net.minecraft.server." + nmsVersion + ".MinecraftServer");
            }
            // getServer is static, which is why getTps invokes it with a null target.
            getServerMethod = minecraftServerClass.getDeclaredMethod("getServer");
            recentTpsField = minecraftServerClass.getField("recentTps");
        }
        catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException e)
        {
            Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "Error loading Ping/TPS related classes. Please check if you are using latest Spigot/Paper build before reporting this.");
            e.printStackTrace();
        }
    }

    public static ServerStats getInstance()
    {
        // Created on first use, so the reflection runs at the first ping or TPS read rather than
        // at plugin load.
        if (instance == null)
        {
            instance = new ServerStats();
        }
        return instance;
    }

    public int getPing(Player player)
    {
        if (Main.is1_17OrNewer)
        {
            try
            {
                return (Integer) getPingMethod.invoke(player);
            }
            catch (IllegalAccessException | InvocationTargetException e)
            {
                // -1 marks an unknown ping; it stays below any positive maxPing, so the player is
                // not throttled for ping.
                return -1;
            }
        }
        else
        {
            try
            {
                Object craftPlayer = craftPlayerClass.cast(player);
                Object entityPlayer = getHandleMethod.invoke(craftPlayer);
                return pingField.getInt(entityPlayer);
            }
            catch (IllegalAccessException | InvocationTargetException e)
            {
                // Same -1 fallback as in the 1.17 branch.
                return -1;
            }
        }
    }

    public double getTps()
    {
        try
        {
            Object server = getServerMethod.invoke(null);
            double[] recentTps = (double[]) recentTpsField.get(server);
            return recentTps[0];//tps 1 minute
        }
        catch (IllegalAccessException | InvocationTargetException e)
        {
            // 99 is above the default minTps of 19, so a failed read does not start throttling.
            return 99;
        }
    }
}
