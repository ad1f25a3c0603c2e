package dev.engine_room.flywheel.backend.engine.embed;

/**
 * Where an instancer's instances live: the world, or a transformed embedding of it.
 */
public interface Environment {
	/**
	 * The environment's slot in {@link EnvironmentStorage#arena}; 0 is the world's identity.
	 */
	int matrixIndex();
}
