package dev.engine_room.flywheel.api.backend;

import dev.engine_room.flywheel.impl.BackendManagerImpl;

import org.jspecify.annotations.Nullable;

/**
 * The backend in use: chosen when the level renderer reloads, among the registered backends.
 */
public final class BackendManager {
	/**
	 * Static access only; the class is never instantiated.
	 */
	private BackendManager() {
	}

	/**
	 * The backend in use, or null when none is supported (then nothing is visualized).
	 */
	public static @Nullable Backend currentBackend() {
		// The choice itself is kept by BackendManagerImpl.
		return BackendManagerImpl.currentBackend();
	}

	public static boolean isBackendOn() {
		return BackendManagerImpl.isBackendOn();
	}
}
