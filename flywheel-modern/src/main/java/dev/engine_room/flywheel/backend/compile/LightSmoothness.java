package dev.engine_room.flywheel.backend.compile;

/**
 * How instance light is sampled from the light volume.
 */
public enum LightSmoothness {
	/**
	 * Flat light for every instance.
	 */
	FLAT,
	/**
	 * Smooth light for embedded (contraption) instances, flat elsewhere.
	 */
	SMOOTH_WHEN_EMBEDDED,
	/**
	 * Smooth light for every instance. This is the configured default.
	 */
	SMOOTH
}
