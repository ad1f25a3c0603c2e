package dev.engine_room.flywheel.backend;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Pipelines that failed to build since the last resource reload. A failed pipeline is reported
 * once and then refused without another compile, until new resources may fix it.
 */
public final class BackendRecovery {
	private static final Map<Identifier, BackendUnavailableException> FAILED = new ConcurrentHashMap<>();

	private BackendRecovery() {
	}

	public static void beginReload() {
		// Clearing on reload gives every failed pipeline another compile with the new resources.
		FAILED.clear();
	}

	public static @Nullable BackendUnavailableException failure(Identifier pipeline) {
		return FAILED.get(pipeline);
	}

	/**
	 * Logs the failure the first time and returns the exception that refuses the pipeline from now on.
	 */
	public static BackendUnavailableException fail(Identifier pipeline, RuntimeException cause) {
		// computeIfAbsent logs only the first failure. Later calls get the stored exception back
		// and their own cause is dropped.
		return FAILED.computeIfAbsent(pipeline, id -> {
			FlwBackend.LOGGER.warn("Pipeline {} is unavailable: {}", id, cause.getMessage());
			// An unavailable cause is kept as it is; any other cause is wrapped.
			return cause instanceof BackendUnavailableException unavailable ? unavailable
					: new BackendUnavailableException("Pipeline " + id + " failed to build", cause);
		});
	}
}
