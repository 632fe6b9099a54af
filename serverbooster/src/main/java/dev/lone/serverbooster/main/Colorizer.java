/*
 * Static helpers for a Bukkit plugin. They translate colour codes, parse numbers, ranges and hex
 * colours, roll random values, edit item meta, and send entity-destroy packets to players through
 * reflection. The range parsers pass their bounds to randomFloat and randomInt, and chance rolls
 * through randomInt. parseBukkitColor normalises its text and then hands it to parseHexColor. The
 * packet senders build a packet with getNmsClass and deliver it with sendPacket. Each random
 * helper creates a new Random on every call, and no static state is shared between calls.
 */
package dev.lone.serverbooster.main;

import java.awt.Color;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class Colorizer {
    public String code = "123456";

    public static void removeEnchantments(ItemStack item) {
        for (Enchantment enchantment : item.getEnchantments().keySet()) {
            item.removeEnchantment(enchantment);
        }
    }

    /**
     * Translates '&' colour codes; a null text throws NullPointerException, which callers catch.
     */
    public static String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    public static String dashesToSpaces(String string) {
        return string.replace("-", " ");
    }

    /**
     * Parses a single number, or a "min-max" range from which a random
     * value rounded to 2 decimals is picked.
     */
    public static float parseFloatRange(String string) {
        // A '-' after a digit marks a range, so a leading minus sign stays with its number.
        if (string.lastIndexOf("-") > 0) {
            // The split happens only on a '-' that follows a digit. For example, "-5-10" splits
            // into "-5" and "10", and then randomFloat(-5, 10) is rounded to two decimals. "-5"
            // alone has its only '-' at index 0, so it goes to the else branch. In "1-2-3" only
            // the first two parts are used.
            String[] split = string.split("(?<=\\d)-");
            return roundFloat(randomFloat(Float.parseFloat(split[0]), Float.parseFloat(split[1])), 2);
        } else {
            return Float.parseFloat(string);
        }
    }

    public static int parseIntRange(String string) {
        if (string.lastIndexOf("-") > 0) {
            String[] split = string.split("(?<=\\d)-");
            return randomInt(Integer.parseInt(split[0]), Integer.parseInt(split[1]));
        } else {
            return Integer.parseInt(string);
        }
    }

    public static float roundFloat(float x, int digits) {
        // Going through Float.toString rounds the short decimal text rather than the raw binary
        // value, so 2.345f becomes "2.345" and rounds HALF_UP to 2.35.
        return new BigDecimal(Float.toString(x)).setScale(digits, RoundingMode.HALF_UP).floatValue();
    }

    public static float randomFloat(float min, float max) {
        Random r = new Random();
        float randomValue = r.nextFloat() * (max - min) + min;
        // nextFloat lies in [0, 1), so the result lies in [min, max). For example, 0.5 with min 2
        // and max 6 gives 4.
        return r.nextFloat() * (max - min) + min;
    }

    public static int randomInt(int min, int max) {
        Random rand = new Random();
        // Both ends are included: randomInt(1, 100) computes nextInt(100) + 1, which gives 1 to
        // 100. max must be at least min, because a bound of zero or less makes nextInt throw
        // IllegalArgumentException.
        return rand.nextInt(max - min + 1) + min;
    }

    /**
     * Returns true if random value between 1 and 100 is at most the provided parameter
     */
    public static boolean chance(int chance) {
        // With randomInt(1, 100), chance(30) is true for 30 of the 100 equally likely rolls. A
        // value of 0 or less is never true, and 100 or more is always true.
        if ((randomInt(1, 100)) <= chance) {
            return true;
        }
        return false;
    }

    /**
     * Check if the player has the permission or is Op
     */
    public static boolean hasPermissionOrOp(Player player, String permission) {
        if (player.hasPermission(permission)) {
            return true;
        }
        if (player.isOp()) {
            return true;
        }
        return false;
    }

    /**
     * Replace Section Color Codes to Ampersand Ones
     */
    public static String toAmpersandCodes(String string) {
        return string.replace("§", "&");
    }

    /**
     * Replace Ampersand Color Codes to Section Ones
     */
    public static String toSectionCodes(String string) {
        return string.replace("&", "§");
    }

    public static boolean isNumeric(String string) {
        // Only unsigned digit runs match, so "-3" and "1.5" return false.
        return string.matches("[0-9]+");
    }

    public static int[] parseHexBytes(String hex) {
        int[] bytes = new int[3];
        for (int i = 0; i < 3; i++) {
            // Reads the first six characters as three hex pairs with no leading '#': "ff8000"
            // gives [255, 128, 0]. Fewer than six characters throws
            // StringIndexOutOfBoundsException.
            bytes[i] = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static int parseReversedHex(String string) {
        StringBuffer sb = new StringBuffer(string);
        try {
            // The characters are reversed before parsing, so "10" is read as "01" and gives 1.
            // Text that is not hex returns 0.
            return Integer.parseInt(sb.reverse().toString(), 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }


    private static Color parseHexColor(String string) {
        try {
            // Expects '#' at index 0, followed by pairs at indexes 1-3, 3-5 and 5-7. Any parsing
            // or index failure is printed and turns into null.
            return new Color(
                    Integer.valueOf(string.substring(1, 3), 16),
                    Integer.valueOf(string.substring(3, 5), 16),
                    Integer.valueOf(string.substring(5, 7), 16));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static org.bukkit.Color parseBukkitColor(String string) {
        // This replaces every ".0", not only the trailing one. The remaining dots are then
        // deleted.
        if (string.endsWith(".0")) {
            string = string.replace(".0", "");
        }

        string = string.replace(".", "");

        // Padding happens before '#' is added. So "ff8000" is padded to "ff80000" and becomes
        // "#ff80000", and parseHexColor still reads only ff, 80 and 00. "abc" becomes "#abc0000",
        // which reads ab, c0 and 00.
        while (string.length() < 7) {
            string = string + "0";
        }

        if (!string.startsWith("#")) {
            string = "#" + string;
        }

        Color color = parseHexColor(string);
        if (color == null) {
            return null;
        }

        return org.bukkit.Color.fromRGB(color.getRed(), color.getGreen(), color.getBlue());
    }

    public static int ceilDivide(float dividend, float divisor) {
        // ceilDivide(7, 2) is 4. Dividing by zero gives Infinity, and the int cast turns that into
        // Integer.MAX_VALUE.
        return (int) Math.ceil(dividend / divisor);
    }

    public static ItemStack setDisplayName(ItemStack item, String displayName) {
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(displayName);
        // The edited meta must be written back with setItemMeta for the name to appear on the
        // item.
        item.setItemMeta(meta);
        return item;
    }

    public static int parseIntOrDefault(String action, int def) {
        int actionNumber = def;
        try {
            // Any parse failure leaves def in place: "12a" or null returns def.
            actionNumber = Integer.parseInt(action);
        } catch (Exception ignored) {
        }
        return actionNumber;
    }

    public static void sendPacket(Player player, Object packet) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        // Follows the player handle, then its playerConnection field, then its sendPacket(Packet)
        // method. Every reflective failure is passed up to the caller.
        Object handle = player.getClass().getMethod("getHandle").invoke(player);
        Object playerConnection = handle.getClass().getField("playerConnection").get(handle);
        playerConnection.getClass().getMethod("sendPacket", getNmsClass("Packet")).invoke(playerConnection, packet);
    }

    // Throws ClassNotFoundException unchecked when the class is missing
    public static Class<?> getNmsClass(String name) {
        // Takes the fourth dot-separated part of the server class's package name as the version
        // segment. A package with fewer parts throws ArrayIndexOutOfBoundsException.
        String version = Bukkit.getServer().getClass().getPackage().getName().replace(".", ",").split(",")[3];
        try {
            return Class.forName("net.minecraft.server." + version + "." + name);
        } catch (ClassNotFoundException e) {
            // sneakyThrow never returns. The throw keyword only satisfies the compiler while the
            // checked exception travels up unchecked.
            throw sneakyThrow(e);
        }
    }

    public static void sendDestroyPacket(Player player, Entity entity) {
        Object packet = null;
        try {
            // The int[] is wrapped in an Object[] so that newInstance passes it as the single
            // constructor argument instead of spreading it as varargs.
            packet = getNmsClass("PacketPlayOutEntityDestroy").getConstructor(int[].class).newInstance(new Object[]{new int[]{entity.getEntityId()}});
            sendPacket(player, packet);
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
        }
    }

    public static void sendDestroyPacketToAll(Entity entity) {
        Object packet = null;
        try {
            // One packet is built and reused for every online player. A reflective failure partway
            // through skips the players that remain.
            packet = getNmsClass("PacketPlayOutEntityDestroy").getConstructor(int[].class).newInstance(new Object[]{new int[]{entity.getEntityId()}});
            for (Player player : Bukkit.getOnlinePlayers()) {
                sendPacket(player, packet);
            }
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
        }
    }

    public static int bitsToInt(boolean... bits) {
        String sbits = "";
        for (boolean bit : bits) {
            // The first argument becomes the most significant bit: bitsToInt(true, false, true)
            // builds "101", which is 5. A value above Integer.MAX_VALUE, such as 32 bits beginning
            // with true, throws NumberFormatException.
            sbits += bit ? "1" : "0";
        }
        return Integer.parseInt(sbits, 2);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
