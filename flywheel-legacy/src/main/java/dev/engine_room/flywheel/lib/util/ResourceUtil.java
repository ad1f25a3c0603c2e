package dev.engine_room.flywheel.lib.util;

import net.minecraft.util.ResourceLocation;

public final class ResourceUtil {
	private ResourceUtil() {
	}

	/**
	 * A resource location in the {@code flywheel} namespace.
	 */
	public static ResourceLocation rl(String path) {
		// Only the path varies; the namespace is always flywheel.
		return new ResourceLocation("flywheel", path);
	}
}
