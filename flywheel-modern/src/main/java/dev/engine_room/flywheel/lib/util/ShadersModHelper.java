package dev.engine_room.flywheel.lib.util;

import dev.engine_room.flywheel.impl.compat.CompatMod;

import net.irisshaders.iris.Iris;

/**
 * Whether a shader pack owns the level's rendering.
 */
public final class ShadersModHelper {
	private ShadersModHelper() {
	}

	/**
	 * True while Iris is loaded and a pack is in use. Iris is not touched when absent.
	 */
	public static boolean isShaderPackInUse() {
		// The loaded check comes first, so the Iris method is called only when Iris is loaded.
		return CompatMod.IRIS.isLoaded && Iris.isPackInUseQuick();
	}
}
