package dev.engine_room.flywheel.backend.compile;

/**
 * A stage of wavelet OIT; {@link #define} selects it in flywheel:internal/wavelet.glsl and the
 * sources that follow it.
 */
public enum OitMode {
	/**
	 * OFF carries a define like the stages, so having no OIT is also selected by name in the
	 * shader sources.
	 */
	OFF("_FLW_OIT_OFF"),
	/**
	 * Writes each pixel's nearest and farthest translucent depth.
	 */
	DEPTH_RANGE("_FLW_DEPTH_RANGE"),
	/**
	 * Adds each fragment's absorbance to the pixel's wavelet coefficients.
	 */
	GENERATE_COEFFICIENTS("_FLW_GENERATE_COEFFICIENTS"),
	/**
	 * Weights each fragment by the transmittance the coefficients give in front of it.
	 */
	EVALUATE("_FLW_EVALUATE");

	/**
	 * The preprocessor name that selects this stage. Each constant has its own name.
	 */
	public final String define;

	OitMode(String define) {
		this.define = define;
	}
}
