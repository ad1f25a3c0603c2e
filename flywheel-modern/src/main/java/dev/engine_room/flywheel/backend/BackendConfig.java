package dev.engine_room.flywheel.backend;

import dev.engine_room.flywheel.backend.compile.LightSmoothness;

import java.util.Locale;

/**
 * Backend options, from system properties: {@code crankshaft.backend.lightSmoothness} and
 * {@code crankshaft.backend.terrainMode} (constant names, any case).
 */
public final class BackendConfig {
	public static final BackendConfig INSTANCE = new BackendConfig();

	private BackendConfig() {
	}

	public LightSmoothness lightSmoothness() {
		// SMOOTH applies when the property is unset.
		return option("crankshaft.backend.lightSmoothness", LightSmoothness.SMOOTH);
	}

	public TerrainMode terrainMode() {
		return option("crankshaft.backend.terrainMode", TerrainMode.COMPOSITED);
	}

	private static <E extends Enum<E>> E option(String property, E fallback) {
		String value = System.getProperty(property);
		// Read again on every call, so a property changed at runtime applies at once. For example,
		// "flat" becomes FLAT; an unknown name makes Enum.valueOf throw IllegalArgumentException.
		return value == null ? fallback : Enum.valueOf(fallback.getDeclaringClass(), value.toUpperCase(Locale.ROOT));
	}

	/**
	 * How GPU-driven terrain draws translucent sections.
	 */
	public enum TerrainMode {
		/**
		 * Translucent sections are left to the host's own translucent pass.
		 */
		HOST_TRANSLUCENT,
		/**
		 * Translucent sections are replayed into Flywheel's OIT and composited with it.
		 */
		COMPOSITED;

		public boolean compositesTranslucent() {
			return this == COMPOSITED;
		}
	}
}
