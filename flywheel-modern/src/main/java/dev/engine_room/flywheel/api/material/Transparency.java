package dev.engine_room.flywheel.api.material;

/**
 * How a material's fragments are combined with what is drawn already.
 */
public enum Transparency {
	/**
	 * No blending.
	 */
	OPAQUE,
	/**
	 * Source added to the destination.
	 */
	ADDITIVE,
	/**
	 * Source added to the destination, weighted by the source alpha (the lightning bolt blend).
	 */
	LIGHTNING,
	/**
	 * The enchantment glint blend.
	 */
	GLINT,
	/**
	 * The multiplicative blend of the block breaking overlay.
	 */
	CRUMBLING,
	/**
	 * Alpha blending, sorted back to front.
	 */
	TRANSLUCENT,
	/**
	 * Alpha blending of colour, the source alpha replacing the destination's.
	 */
	TRANSLUCENT_ALPHA_REPLACE,
	/**
	 * Alpha blending resolved order-independently.
	 */
	ORDER_INDEPENDENT,
	/**
	 * Additive blending resolved order-independently (emission).
	 */
	ORDER_INDEPENDENT_ADDITIVE,
}
