package dev.engine_room.flywheel.api.material;

/**
 * Which buffers a material writes to.
 */
public enum WriteMask {
	/**
	 * Writes both color and depth.
	 */
	COLOR_DEPTH(true, true),
	/**
	 * Writes color only.
	 */
	COLOR(true, false),
	/**
	 * Writes depth only.
	 */
	DEPTH(false, true);

	/**
	 * Every constant writes at least one buffer; none has both flags false.
	 */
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
