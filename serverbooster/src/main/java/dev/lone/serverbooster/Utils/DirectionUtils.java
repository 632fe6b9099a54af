/*
 * Turns yaw and sight direction into block faces and targeted entities, and asks other listeners
 * whether a player may break a block or attack an entity. Both face tables are indexed by rounded
 * yaw, and getYawFromFacing snaps a yaw by going through them and back. The break and attack
 * checks fire a synthetic event, read its cancelled flag, then mark it cancelled before returning.
 */
package dev.lone.serverbooster.Utils;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDamageEvent.DamageModifier;
import org.bukkit.util.Vector;

public class DirectionUtils {
	/**
	 * Index k holds the face for yaw k*90, read with round(yaw / 90) & 3; yaw 90 gives WEST.
	 */
	public static final BlockFace[] CARDINAL_FACES = new BlockFace[] {
			/* 0 */ BlockFace.SOUTH,
			/* 1 */ BlockFace.WEST,
			/* 2 */ BlockFace.NORTH,
			/* 3 */ BlockFace.EAST
	};

	/**
	 * Same scheme in 45-degree steps: yaw 135 gives index 3, NORTH_WEST.
	 */
	public static final BlockFace[] ALL_FACES = new BlockFace[] {
			/* 0 */ BlockFace.SOUTH,
			/* 1 */ BlockFace.SOUTH_WEST,
			/* 2 */ BlockFace.WEST,
			/* 3 */ BlockFace.NORTH_WEST,
			/* 4 */ BlockFace.NORTH,
			/* 5 */ BlockFace.NORTH_EAST,
			/* 6 */ BlockFace.EAST,
			/* 7 */ BlockFace.SOUTH_EAST
	};

	public DirectionUtils() {
	}

	/**
	 * A block's location is its lowest corner, so half a block on each axis reaches its middle: 3,
	 * 64, -2 gives 3.5, 64.5, -1.5.
	 */
	public static Location getBlockCenter(Block block) {
		Location loc = block.getLocation();
		loc.setX(loc.getX() + .5);
		loc.setY(loc.getY() + .5);
		loc.setZ(loc.getZ() + .5);
		return loc;
	}

	/**
	 * @return returns the player's direction relative to the cardinal plane in one of eight directions,
	 * cardinal & diagonal
	 */
	public static BlockFace getPlayerFacing(Player player) {
		// Java's % keeps the sign, so negative yaws are moved into [0, 360). A yaw of -90 becomes
		// 270 and reads as EAST.
		float yawDegrees = player.getLocation().getYaw() % 360;

		if (yawDegrees < 0) {
			yawDegrees += 360;
		}

		// Each face owns a 45-degree window centred on a multiple of 45; SOUTH's window straddles
		// 0, hence its two branches.
		if (0 <= yawDegrees && yawDegrees < 22.5) {
			return BlockFace.SOUTH;
		} else if (22.5 <= yawDegrees && yawDegrees < 67.5) {
			return BlockFace.SOUTH_WEST;
		} else if (67.5 <= yawDegrees && yawDegrees < 112.5) {
			return BlockFace.WEST;
		} else if (112.5 <= yawDegrees && yawDegrees < 157.5) {
			return BlockFace.NORTH_WEST;
		} else if (157.5 <= yawDegrees && yawDegrees < 202.5) {
			return BlockFace.NORTH;
		} else if (202.5 <= yawDegrees && yawDegrees < 247.5) {
			return BlockFace.NORTH_EAST;
		} else if (247.5 <= yawDegrees && yawDegrees < 292.5) {
			return BlockFace.EAST;
		} else if (292.5 <= yawDegrees && yawDegrees < 337.5) {
			return BlockFace.SOUTH_EAST;
		} else if (337.5 <= yawDegrees && yawDegrees < 360.0) {
			return BlockFace.SOUTH;
		} else {
			return null;
		}
	}

	public static boolean canBreakBlock(Block block, Player p) {
		if (block.getType() == Material.AIR) {
			return false;
		}

		BlockBreakEvent breakEvent = new BlockBreakEvent(block, p);
		Bukkit.getServer().getPluginManager().callEvent(breakEvent);

		boolean canBreak = false;
		if (!breakEvent.isCancelled()) {
			canBreak = true; // we can break it safely
		}
		// The answer was captured above, so this cancellation does not change the returned value.
		breakEvent.setCancelled(true);
		return canBreak;
	}

	public static BlockFace getFacingFromYaw(float yaw) {
		return getFacingFromYawMode(yaw, true);
	}

	/**
	 * true selects the eight-face table and false the four-face one. The mask wraps indices, so
	 * yaw 350 gives 8, then 0, which is SOUTH, and yaw -45 gives -1, then 7, which is SOUTH_EAST.
	 */
	public static BlockFace getFacingFromYawMode(float yaw, boolean cardinal) {
		if (cardinal) {
			return ALL_FACES[Math.round(yaw / 45f) & 0x7];
		} else {
			// Yaw 100 gives round(1.11) = 1, WEST; yaw -100 gives -1, masked to 3, EAST.
			return CARDINAL_FACES[Math.round(yaw / 90f) & 0x3];
		}
	}

	/**
	 * Snaps yaw to a face and back: SOUTH 0, NORTH -180, west-side faces 90, east-side faces -90,
	 * so diagonals drop their north or south part. Yaw 40 in eight-face mode rounds to 1,
	 * SOUTH_WEST, returning 90.
	 */
	public static int getYawFromFacing(float yaw, boolean cardinal) {
		BlockFace facing = getFacingFromYawMode(yaw, cardinal);
		switch (facing) {
			case NORTH:
				return -180;
			case SOUTH:
				return 0;
			case SOUTH_WEST:
			case WEST:
			case NORTH_WEST:
				return 90;
			case EAST:
			case NORTH_EAST:
			case SOUTH_EAST:
				return -90;
		}
		return 0;
	}

	public static List<Entity> getLookedAtEntities(Player player) {
		List<Entity> LookedAtEntities = new ArrayList<>();
		// Only entities within 10 blocks on each axis are tested.
		List<Entity> nearby = player.getNearbyEntities(10, 10, 10);
		for (Entity e : nearby) {
			if (e instanceof LivingEntity && isLookingAt(player, (LivingEntity) e)) {
				LookedAtEntities.add(e);
			}
		}

		return LookedAtEntities;
	}

	public static boolean isLookingAt(Player player, LivingEntity livingEntity) {
		Location eye = player.getEyeLocation();
		// Measured eye to eye, so the target's head must lie on the sight line.
		Vector toEntity = livingEntity.getEyeLocation().toVector().subtract(eye.toVector());
		double dot = toEntity.normalize().dot(eye.getDirection());

		// Both vectors are unit length, so a dot above 0.99 means an angle under about 8.1
		// degrees.
		return dot > 0.99D;
	}

	/**
	 * Returns the first match within 5 blocks in getNearbyEntities order, or null.
	 */
	public static Entity getLookedAtEntity(Player player) {
		Entity LookedAtEntity = null;
		List<Entity> LookedAtEntities = new ArrayList<>();
		List<Entity> nearby = player.getNearbyEntities(5, 5, 5);

		for (Entity e : nearby) {
			if (e instanceof LivingEntity && isLookingAt(player, (LivingEntity) e)) {
				LookedAtEntity = e;
				break;
			}
		}

		return LookedAtEntity;
	}

	public static final boolean canAttack(Player player, Entity target) {
		DamageCause cause = DamageCause.ENTITY_ATTACK;
		EnumMap<DamageModifier, Double> modifiers = new EnumMap<DamageModifier, Double>(
				ImmutableMap.of(DamageModifier.BASE, 0d));
		EnumMap<DamageModifier, Function<? super Double, Double>> modifierFunctions = new EnumMap<DamageModifier, Function<? super Double, Double>>(
				ImmutableMap.of(DamageModifier.BASE, Functions.constant(-0.0d)));

		EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(player, target, cause,
				modifiers, modifierFunctions);
		Bukkit.getPluginManager().callEvent(event);

		boolean canAttack = !event.isCancelled();
		event.setCancelled(true);

		return canAttack;
	}

	public static boolean isChunkUnloaded(Block b) {
		// Shifting right by 4 is a floor division by 16, giving the chunk coordinate even for
		// negatives: x -1 gives chunk -1, where -1 / 16 would give 0.
		return !b.getWorld().isChunkLoaded(b.getX() >> 4, b.getZ() >> 4);
	}
}
