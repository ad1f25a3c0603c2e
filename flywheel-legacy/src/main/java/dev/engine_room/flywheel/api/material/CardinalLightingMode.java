package dev.engine_room.flywheel.api.material;

/**
 * How fixed directional shading by face normal is applied to a material.
 */
public enum CardinalLightingMode {
	/**
	 * No directional shading.
	 */
	OFF,
	/**
	 * The shading chunk (terrain) geometry gets.
	 */
	CHUNK,
	/**
	 * The shading entity geometry gets.
	 */
	ENTITY,
}
