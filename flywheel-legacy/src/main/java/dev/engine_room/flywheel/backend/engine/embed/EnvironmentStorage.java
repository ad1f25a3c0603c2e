package dev.engine_room.flywheel.backend.engine.embed;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The environments the engine's instancers live in, in the order they were first seen.
 */
public final class EnvironmentStorage {
	/**
	 * Adding an environment twice keeps its first position. Iterating environments() must hold the
	 * set's lock, as synchronizedSet requires.
	 */
	private final Set<Environment> environments = Collections.synchronizedSet(new LinkedHashSet<>());

	public void track(Environment environment) {
		environments.add(environment);
	}

	public Set<Environment> environments() {
		return environments;
	}
}
