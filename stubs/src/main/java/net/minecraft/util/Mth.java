// Stand-in for modern Minecraft's Mth: maths constants and helpers.
package net.minecraft.util;

public final class Mth {
	public static final float SQRT_OF_TWO = (float) Math.sqrt(2.0);

	private Mth() {
	}

	public static int clamp(int value, int min, int max) {
		return Math.min(Math.max(value, min), max);
	}
}
