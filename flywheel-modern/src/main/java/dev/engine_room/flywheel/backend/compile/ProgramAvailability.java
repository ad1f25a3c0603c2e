package dev.engine_room.flywheel.backend.compile;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Optional program features whose programs failed to build since the last resource reload; an
 * unavailable feature is not built again and its setting falls back.
 */
public final class ProgramAvailability {
	/**
	 * A concurrent set, so features can be marked and checked from more than one thread. Only
	 * beginReload empties it.
	 */
	private static final Set<String> UNAVAILABLE = ConcurrentHashMap.newKeySet();

	private ProgramAvailability() {
	}

	public static void beginReload() {
		UNAVAILABLE.clear();
	}

	/**
	 * The feature of one insert mode's programs.
	 */
	public static String insert(OitInsertMode mode) {
		// Keyed by the enum constant's name, so MLAB gives insert/MLAB.
		return "insert/" + mode.name();
	}

	public static boolean available(String feature) {
		return !UNAVAILABLE.contains(feature);
	}

	static void unavailable(String feature) {
		UNAVAILABLE.add(feature);
	}
}
