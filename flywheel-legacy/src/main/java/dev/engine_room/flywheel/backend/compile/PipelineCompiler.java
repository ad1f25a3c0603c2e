package dev.engine_room.flywheel.backend.compile;

/**
 * Names of the pipeline programs' variants.
 */
public final class PipelineCompiler {
	/**
	 * No instances; the class only holds the enum.
	 */
	private PipelineCompiler() {
	}

	/**
	 * The three passes of order-independent transparency, run in declaration order: the depth
	 * range of the translucent fragments per pixel, the transmittance coefficients over that range,
	 * and the weighted colour evaluated against them.
	 */
	public enum OitMode {
		DEPTH_RANGE("_FLW_DEPTH_RANGE"),
		GENERATE_COEFFICIENTS("_FLW_COLLECT_COEFFS"),
		EVALUATE("_FLW_EVALUATE");

		/**
		 * Name of the macro marking this pass's variant.
		 */
		public final String define;

		OitMode(String define) {
			this.define = define;
		}
	}
}
