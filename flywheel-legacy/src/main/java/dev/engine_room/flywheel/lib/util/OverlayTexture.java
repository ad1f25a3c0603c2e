package dev.engine_room.flywheel.lib.util;

/**
 * The 16x16 overlay texture that tints hurt entities red and flashes them white. Rows 0-7 hold the
 * hurt tint; rows 8-15 hold white whose alpha fades from full at u=0 to a quarter at u=15.
 */
public final class OverlayTexture {
	public static final int SIZE = 16;

	private OverlayTexture() {
	}

	/**
	 * Fills a row-major 16x16 ARGB pixel array, as kept by a 1.12 {@code DynamicTexture}.
	 */
	public static void fillTextureData(int[] data) {
		for (int y = 0; y < SIZE; y++) {
			for (int x = 0; x < SIZE; x++) {
				int color;
				if (y < 8) {
					color = 0xB2FF0000;
				} else {
					// x = 0 gives alpha 255. x = 15 gives (1 - 0.75) * 255 = 63.75, truncated to
					// 63.
					int alpha = (int) ((1.0F - x / 15.0F * 0.75F) * 255.0F);
					color = alpha << 24 | 0xFFFFFF;
				}
				// Row-major, so data needs at least 256 entries.
				data[y * SIZE + x] = color;
			}
		}
	}
}
