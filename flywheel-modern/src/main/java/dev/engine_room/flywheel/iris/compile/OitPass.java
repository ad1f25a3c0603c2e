package dev.engine_room.flywheel.iris.compile;

/**
 * The passes of forward wavelet OIT, in drawing order: each translucent fragment widens the
 * per-pixel depth range, then adds its absorbance to the coefficients, then adds its colour
 * weighted by the transmittance in front of it.
 */
public enum OitPass {
	/**
	 * Constants are declared in drawing order.
	 */
	DEPTH_RANGE,
	COEFFICIENTS,
	EVALUATE
}
