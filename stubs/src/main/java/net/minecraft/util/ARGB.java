// Stand-in for modern Minecraft's ARGB: packing and unpacking of 0xAARRGGBB colours.
package net.minecraft.util;

public final class ARGB {
	private ARGB() {
	}

	public static int alpha(int color) {
		return color >>> 24;
	}

	public static int red(int color) {
		return color >> 16 & 0xFF;
	}

	public static int green(int color) {
		return color >> 8 & 0xFF;
	}

	public static int blue(int color) {
		return color & 0xFF;
	}

	public static int color(int alpha, int red, int green, int blue) {
		return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
	}

	/** Each channel multiplied by the factor, alpha kept. */
	public static int scaleRGB(int color, float factor) {
		return color(alpha(color), (int) (red(color) * factor), (int) (green(color) * factor), (int) (blue(color) * factor));
	}
}
