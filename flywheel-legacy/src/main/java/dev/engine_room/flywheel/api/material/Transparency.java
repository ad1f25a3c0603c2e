package dev.engine_room.flywheel.api.material;

/**
 * How a material's fragments are combined with what is already drawn.
 */
public enum Transparency {
	/**
	 * No blending.
	 */
	OPAQUE,
	/**
	 * Alpha blending, sorted back to front.
	 */
	TRANSLUCENT,
	/**
	 * Alpha blending resolved order-independently.
	 */
	ORDER_INDEPENDENT,
	/**
	 * Source added to the destination.
	 */
	ADDITIVE,
	/**
	 * Source added to the destination, weighted by source alpha.
	 */
	LIGHTNING,
	/**
	 * The enchantment glint blend.
	 */
	GLINT,
	/**
	 * The multiplicative blend of block breaking overlays.
	 */
	CRUMBLING,
}
