package dev.engine_room.flywheel.api.material;

/**
 * Which fragments pass a material's depth test against the depth drawn already.
 */
public enum DepthTest {
	/**
	 * Every fragment passes.
	 */
	OFF,
	/**
	 * Fragments at exactly the stored depth pass: decals drawn over the geometry they lie on.
	 */
	EQUAL,
	/**
	 * Fragments at or in front of the stored depth pass.
	 */
	LEQUAL,
}
