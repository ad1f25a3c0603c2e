package dev.engine_room.flywheel.backend.compile;

/**
 * Per-fragment OIT that stores fragments for a later sorted resolve instead of wavelet coefficients.
 */
public enum OitInsertMode {
	/**
	 * A fixed number of fragment slots per pixel; fragments past them are dropped.
	 */
	KBUFFER,
	/**
	 * The same slots, fragments past them blended into the last layer when they lie in front of it.
	 */
	MLAB,
	/**
	 * A linked list of fragments per pixel in one shared node pool.
	 */
	ABUFFER
}
