package dev.engine_room.flywheel.api.backend;

import dev.engine_room.flywheel.api.registry.IdRegistry;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * A way of drawing instances: it makes one {@link Engine} per level, ranks against the other
 * backends by priority and says whether it can run right now. Backends are known by their id in
 * {@link #REGISTRY}.
 */
public interface Backend {
	/**
	 * Every backend by id, in registration order; the backend manager chooses among them.
	 */
	IdRegistry<Backend> REGISTRY = new IdRegistry<>();

	/**
	 * Makes the engine that draws the level's instances.
	 */
	Engine createEngine(ClientLevel level);

	/**
	 * Higher priorities are preferred when several backends are supported.
	 */
	int priority();

	/**
	 * Whether this backend can run in the current environment (device, capabilities, mods, shader
	 * pack); asked each time a backend is chosen.
	 */
	boolean isSupported();

	/**
	 * Whether the engine currently draws the level's terrain itself, GPU-driven, in place of the
	 * terrain renderer's own draws.
	 */
	boolean gpuDriven();
}
