/*
 * Pairs each mask with two flags, read through color() and depth(), that say whether the colour
 * buffer and the depth buffer are written.
 */
package dev.engine_room.flywheel.api.material;

/**
 * Which buffers a material writes.
 */
public enum WriteMask {
	COLOR_DEPTH(true, true),
	COLOR(true, false),
	DEPTH(false, true);

	private final boolean color;
	private final boolean depth;

	WriteMask(boolean color, boolean depth) {
		this.color = color;
		this.depth = depth;
	}

	public boolean color() {
		return color;
	}

	public boolean depth() {
		return depth;
	}
}
