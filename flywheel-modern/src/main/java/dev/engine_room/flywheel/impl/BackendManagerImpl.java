package dev.engine_room.flywheel.impl;

import dev.engine_room.flywheel.api.backend.Backend;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;

import net.minecraft.client.multiplayer.ClientLevel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;

/**
 * Holds the backend in use. It is chosen when the level renderer reloads (and again when an
 * engine falls back): the backend the config names if it is supported, else the supported
 * backend of highest priority (the first registered on a tie), else none.
 */
public final class BackendManagerImpl {
	private static final Logger LOGGER = LogManager.getLogger("flywheel");

	/**
	 * Volatile so that callers on other threads see the latest choice. currentBackend and
	 * isBackendOn read it separately, so two reads may see different choices.
	 */
	private static volatile @Nullable Backend backend;

	private BackendManagerImpl() {
	}

	/**
	 * The backend chosen last, or null when none was supported (or none chosen yet).
	 */
	public static @Nullable Backend currentBackend() {
		return backend;
	}

	public static boolean isBackendOn() {
		return backend != null;
	}

	/**
	 * Chooses the backend again, e.g. after the engine in use failed and its backend stopped
	 * reporting itself supported. The level's visualization follows at its next
	 * {@link VisualizationManagerImpl#get}, made anew with the new backend's engine.
	 */
	public static void reselect() {
		var previous = backend;
		backend = choose();
		// Compared by identity, so choosing the same backend again logs nothing.
		if (backend != previous) {
			LOGGER.info("Backend: {}", backend == null ? "off" : Backend.REGISTRY.getIdOrThrow(backend));
		}
	}

	/**
	 * The level renderer reloaded (its level may have changed, or be null): the backend is chosen
	 * again and the visualization is rebuilt, so nothing made for the old renderer survives.
	 */
	public static void onReloadLevelRenderer(@Nullable ClientLevel level) {
		reselect();
		VisualizationManagerImpl.reset(level);
	}

	private static @Nullable Backend choose() {
		var wanted = FlwImplXplat.INSTANCE.getConfig().backend();
		if (wanted != null) {
			var configured = Backend.REGISTRY.get(wanted);
			if (configured != null && configured.isSupported()) {
				return configured;
			}
			// A named backend that cannot be used is not fatal; after the warning the search runs
			// as if the config named none.
			LOGGER.warn("Backend {} from the config is {}", wanted, configured == null ? "not registered" : "not supported");
		}
		Backend best = null;
		for (Backend candidate : Backend.REGISTRY.values()) {
			// Strictly greater keeps the earlier candidate on equal priority, and isSupported is
			// asked only of a candidate that would win. With priorities 1, 3, 3 the first 3 is
			// taken if supported, else the second.
			if ((best == null || candidate.priority() > best.priority()) && candidate.isSupported()) {
				best = candidate;
			}
		}
		return best;
	}
}
