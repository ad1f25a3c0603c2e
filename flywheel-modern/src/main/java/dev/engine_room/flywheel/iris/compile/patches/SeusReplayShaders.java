package dev.engine_room.flywheel.iris.compile.patches;

import dev.engine_room.flywheel.backend.compile.core.Compilation;

/**
 * Defines of the SEUS replay programs.
 */
public final class SeusReplayShaders {
	private SeusReplayShaders() {
	}

	/**
	 * The layer sort runs at half resolution in 8x8 groups, one invocation per 2x2 pixels.
	 */
	public static void sort(Compilation compilation) {
		// Scale 2 halves each axis, so an 8x8 group covers 16x16 full-resolution pixels.
		compilation.define("FLW_SORT_SCALE", "2");
		compilation.define("FLW_SORT_GROUP", "8");
	}
}
