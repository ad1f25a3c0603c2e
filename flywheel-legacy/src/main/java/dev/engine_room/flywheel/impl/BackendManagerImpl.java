package dev.engine_room.flywheel.impl;

import dev.engine_room.flywheel.api.backend.Backend;
import dev.engine_room.flywheel.backend.FlwBackend;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;
import dev.engine_room.flywheel.lib.backend.SimpleBackend;

import net.minecraft.world.World;

import org.jspecify.annotations.Nullable;

/**
 * Holds the backend in use. It is chosen again each time the level renderer reloads: the supported
 * backend of highest priority among the registered ones (the first registered on a tie), or none.
 */
public final class BackendManagerImpl {
	private static @Nullable Backend backend;

	private BackendManagerImpl() {
	}

	/**
	 * The backend chosen at the last reload, or null when none was supported.
	 */
	public static @Nullable Backend currentBackend() {
		return backend;
	}

	public static boolean isBackendOn() {
		return backend != null;
	}

	/**
	 * Chooses the backend again and rebuilds the visualization of the level with it, so an engine
	 * made by a backend that has since been turned off is dropped.
	 */
	public static void onReloadLevelRenderer(@Nullable World level) {
		var previous = backend;
		backend = chooseBackend();
		// Compared by identity and logged only on change, so choosing the same backend again stays
		// quiet.
		if (backend != previous) {
			FlwBackend.LOGGER.info("Backend: {}", backend == null ? "off" : backend);
		}
		// Reset even when the backend did not change, so every reload rebuilds the level's
		// visuals.
		VisualizationManagerImpl.reset(level);
	}

	private static @Nullable Backend chooseBackend() {
		Backend best = null;
		for (Backend candidate : SimpleBackend.all().values()) {
			// Strict > keeps the earlier candidate on a tie, and isSupported is asked only of a
			// candidate that would win. For example, priorities 1, 3, 3, all supported, pick the
			// first 3.
			if ((best == null || candidate.priority() > best.priority()) && candidate.isSupported()) {
				best = candidate;
			}
		}
		return best;
	}
}
