// Stand-in for Iris's WorldRenderTargets: which colour targets hold their current contents in the alt texture during each world phase (none here: the stand-in runs no deferred passes before the composites).
package net.irisshaders.iris.targets;

import java.util.*;

public final class WorldRenderTargets {
	private final Map<Phase, Set<Integer>> flipped = new EnumMap<>(Phase.class);

	public WorldRenderTargets() {
		for (var phase : Phase.values()) {
			flipped.put(phase, Set.of());
		}
	}

	/** The targets read from (and drawn to) in their alt texture during the phase. */
	public Set<Integer> getFlippedBuffers(Phase phase) {
		return flipped.get(phase);
	}

	public enum Phase {
		OPAQUE, TRANSLUCENT, SHADOW
	}
}
