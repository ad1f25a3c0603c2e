package dev.engine_room.flywheel.lib.math;

public final class MoreMath {
	private MoreMath() {
	}

	/**
	 * Rounds {@code numToRound} up to the next multiple of 4.
	 */
	public static int align4(int numToRound) {
		// Examples: 5 gives 8, 8 stays 8, -5 gives -4. Inputs above Integer.MAX_VALUE - 3 overflow
		// to negative.
		return (numToRound + 3) & ~3;
	}

	/**
	 * Integer division rounded towards positive infinity.
	 */
	public static int ceilingDiv(int numerator, int denominator) {
		// 7 and 2 give 4, since floorDiv(-7, 2) is -4. A zero denominator throws.
		return -Math.floorDiv(-numerator, denominator);
	}
}
