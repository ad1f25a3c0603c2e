package dev.engine_room.flywheel.api.backend;

import net.minecraft.world.World;

/**
 * A way of drawing instances: creates one {@link Engine} per level, ranks against the other
 * backends by priority, and says whether it can run right now.
 */
public interface Backend {
	/**
	 * Creates a new engine for the given level.
	 */
	Engine createEngine(World level);

	/**
	 * Higher priorities are preferred when several backends are supported.
	 */
	int priority();

	/**
	 * Whether this backend can be used in the current environment; consulted whenever the
	 * backend is chosen.
	 */
	boolean isSupported();
}
