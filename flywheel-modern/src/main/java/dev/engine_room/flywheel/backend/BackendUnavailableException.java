package dev.engine_room.flywheel.backend;

/**
 * A backend or one of its native producers cannot be built on this device.
 */
public class BackendUnavailableException extends RuntimeException {
	/**
	 * Unchecked, so it passes through build code without declarations.
	 */
	public BackendUnavailableException(String message) {
		super(message);
	}

	public BackendUnavailableException(String message, Throwable cause) {
		super(message, cause);
	}
}
