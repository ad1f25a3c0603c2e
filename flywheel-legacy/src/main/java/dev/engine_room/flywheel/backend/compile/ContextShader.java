package dev.engine_room.flywheel.backend.compile;

/**
 * The context a draw is compiled for: plain world space, or embedded in an environment that
 * supplies its own model and normal matrices ({@code FLW_EMBEDDED}).
 */
public enum ContextShader {
	/**
	 * Plain world space, with no embedding matrices.
	 */
	DEFAULT,
	/**
	 * Compiled with FLW_EMBEDDED.
	 */
	EMBEDDED
}
