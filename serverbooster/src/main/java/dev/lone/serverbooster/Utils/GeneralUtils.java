/*
 * Parses config-style strings into random numbers, rounded floats, colors and bit patterns, swaps
 * color-code characters, and sends packets by reflection. Range strings flow from parseIntRange or
 * parseFloatRange into the random helpers; toBukkitColor normalizes text for parseHexColor; the
 * entity-destroy helpers build a packet from getNmsClass and pass it to sendPacket.
 */
package dev.lone.serverbooster.Utils;

import java.awt.Color;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class GeneralUtils {
	public String value;

	public static void removeAllEnchantments(ItemStack i) {
		for (Enchantment enchant : i.getEnchantments().keySet()) {
			i.removeEnchantment(enchant);
		}
	}

	public static String replaceDashWithSpace(String s) {
		return s.replace("-", " ");
	}

	/**
	 * @param s it can be a range like "3.2-1.3" or a single value
	 */
	public static float parseFloatRange(String s) {
		// A "-" after a digit is the range separator, so a leading minus sign stays with its number.
		// "1.5-3" gives a random value between 1.5 and 3, rounded to two decimals.
		if (s.lastIndexOf("-") > 0) {
			String[] values = s.split("(?<=\\d)-");
			return roundToScale(randomFloatInRange(Float.parseFloat(values[0]),
					Float.parseFloat(values[1])), 2);
		} else {
			return Float.parseFloat(s);
		}
	}

	/**
	 * @param s it can be a range like "3-1" or a single value
	 */
	public static int parseIntRange(String s) {
		// Only a '-' after the first character marks a range: "-5" is one number, while "-3-5"
		// splits after the 3 into -3 and 5.
		if (s.lastIndexOf("-") > 0) {
			String[] values = s.split("(?<=\\d)-");
			return randomIntInRange(Integer.parseInt(values[0]), Integer.parseInt(values[1]));
		} else {
			return Integer.parseInt(s);
		}
	}

	public static float roundToScale(float f, int scale) {
		// Rounding the printed decimal, not the binary value, makes 1.005f round to 1.01; its
		// exact binary value lies just under 1.005 and would round to 1.00.
		BigDecimal bd = new BigDecimal(Float.toString(f));
		bd = bd.setScale(scale, BigDecimal.ROUND_HALF_UP);
		return bd.floatValue();
	}

	public static float randomFloatInRange(float min, float max) {
		Random r = new Random();
		float a = r.nextFloat() * (max - min) + min;
		a = r.nextFloat() * (max - min) + min;
		return a;
	}

	public static int randomIntInRange(int min, int max) {
		Random rand = new Random();

		// nextInt needs a positive bound, so min may not exceed max; 1 and 100 give 1 to 100.
		return rand.nextInt((max - min) + 1) + min;
	}

	public static boolean rollChance(int chance) {
		// 25 passes on 25 of 100 rolls; 0 or less never passes, 100 or more always does.
		if (randomIntInRange(1, 100) <= chance) {
			return true;
		}
		return false;
	}

	public static boolean hasPermissionOrOp(Player player, String perm) {
		if (player.hasPermission(perm)) {
			return true;
		}

		if (player.isOp()) {
			return true;
		}

		return false;
	}

	public static String replaceSectionWithAmpersand(String s) {
		return s.replace("§", "&");
	}

	public static String replaceAmpersandWithSection(String s) {
		return s.replace("&", "§");
	}

	public static boolean isNumeric(String s) {
		return s.matches("\\d+");
	}

	public static int[] parseHexTriplet(String s) {
		int[] values = new int[3];
		for (int i = 0; i < 3; i++) {
			// "FF8000", without '#', gives 255, 128, 0; shorter or non-hex text throws.
			values[i] = Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		}
		return values;
	}

	public static int parseReversedHex(String s) {
		try {
			// "01" is read as 0x10, 16; non-hex text or a value past int range gives 0.
			s = new StringBuffer(s).reverse().toString();
			return Integer.parseInt(s, 16);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static Color parseHexColor(String hexColor) {
		try {
			int r = Integer.valueOf(hexColor.substring(1, 3), 16);
			int g = Integer.valueOf(hexColor.substring(3, 5), 16);
			int b = Integer.valueOf(hexColor.substring(5, 7), 16);
			return new Color(r, g, b);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static org.bukkit.Color toBukkitColor(String rgb) {
		if (rgb.endsWith(".0")) {
			rgb = rgb.replace(".0", "");
		}
		// Dots are stripped and the text padded to seven characters before the '#' check, so "#FF"
		// becomes "#FF0000", red 255, green 0, blue 0.
		rgb = rgb.replace(".", "");
		while (rgb.length() < 7) {
			rgb += "0";
		}
		if (!rgb.startsWith("#")) {
			rgb = "#" + rgb;
		}

		Color c = parseHexColor(rgb);
		if (c == null) {
			return null;
		}
		return org.bukkit.Color.fromRGB(c.getRed(), c.getGreen(), c.getBlue());
	}

	public static int ceilDivide(float numerator, float denominator) {
		// 7 / 2 gives 3.5, rounded up to 4; -7 / 2 gives -3. A positive number over zero gives
		// infinity, cast to Integer.MAX_VALUE.
		return (int) Math.ceil(numerator / denominator);
	}

	public static ItemStack withDisplayName(ItemStack itemStack, String displayName) {
		ItemMeta meta = itemStack.getItemMeta();
		meta.setDisplayName(displayName);
		itemStack.setItemMeta(meta);
		return itemStack;
	}

	// Will return defaultValue if unable to parse String
	public static int parseIntOrDefault(String input, int defaultValue) {
		try {
			return Integer.parseInt(input);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static void sendPacket(Player player, Object packet) throws IllegalAccessException,
			NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
		// Reaches the player's server-side handle, its playerConnection field and its sendPacket
		// method; any missing member throws a declared exception.
		Object handle = player.getClass().getMethod("getHandle").invoke(player);
		Object playerConnection = handle.getClass().getField("playerConnection").get(handle);
		Method sendPacket = playerConnection.getClass().getMethod("sendPacket",
				getNmsClass("Packet"));
		sendPacket.invoke(playerConnection, packet);
	}

	public static Class getNmsClass(String name) {
		// split takes a regex in which '.' matches any character, so dots become commas first;
		// package segment 3 is the version folded into the class name.
		String version = Bukkit.getServer().getClass().getPackage().getName().replace(".", ",")
				.split(",")[3];

		try {
			return Class.forName("net.minecraft.server." + version + "." + name);
		}
		catch(Throwable t){
			sneakyThrow(t);
		}
		return null;
	}

	public static void sendEntityDestroy(Player player, Entity entity) {
		Object destroyConstructor = null;

		Object destroyPacket = null;
		try {
			destroyPacket = getNmsClass("PacketPlayOutEntityDestroy")
					.getConstructor(int[].class)
					.newInstance(
							new Object[] {
									new int[] { entity.getEntityId() } });
			sendPacket(player, destroyPacket);
		} catch (ReflectiveOperationException e) {
			e.printStackTrace();
		}

	}

	public static void sendEntityDestroyToAll(Entity entity) {
		Object destroyConstructor = null;
		Object destroyPacket = null;
		try {
			// One packet serves every online player; a failing send ends the loop for the rest.
			destroyPacket = getNmsClass("PacketPlayOutEntityDestroy").getConstructor(int[].class)
					.newInstance(new Object[] { new int[] { entity.getEntityId() } });
			for (Player p : Bukkit.getOnlinePlayers()) {
				sendPacket(p, destroyPacket);
			}
		} catch (ReflectiveOperationException e) {
			e.printStackTrace();
		}

	}

	/* Expects booleans to be in big endian */
	public static int booleansToInt(boolean... bits) {
		String bitstring = "";
		for (boolean b : bits) {
			bitstring += b ? "1" : "0";
		}
		// First argument is most significant: true, false, true gives "101", 5; no arguments give
		// "", which parseInt rejects.
		return Integer.parseInt(bitstring, 2);
	}

	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
