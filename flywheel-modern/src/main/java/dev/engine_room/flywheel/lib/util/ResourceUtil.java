package dev.engine_room.flywheel.lib.util;

import net.minecraft.resources.Identifier;

/**
 * Helpers for identifiers in this library's own namespace.
 */
public final class ResourceUtil {
	private ResourceUtil() {
	}

	/**
	 * An identifier in the {@code flywheel} namespace.
	 */
	public static Identifier rl(String path) {
		// For example, rl("cutout/off.glsl") gives flywheel:cutout/off.glsl.
		return Identifier.fromNamespaceAndPath("flywheel", path);
	}
}
