package dev.engine_room.flywheel.iris.compile.patches;

/**
 * The deferred replay profile of a known pack family: how its composites are replayed per
 * translucent layer.
 */
public enum DeferredOitProfile {
	SUNDIAL,
	SEUS,
	SEUS_HRR3,
	ITERATION;

	/**
	 * Whether the replay also takes Sodium's translucent terrain; Iteration has no replay here, so
	 * its terrain stays with the pack.
	 */
	public boolean capturesTerrain() {
		// Both SEUS profiles and SUNDIAL take terrain; only ITERATION leaves it.
		return this != ITERATION;
	}
}
