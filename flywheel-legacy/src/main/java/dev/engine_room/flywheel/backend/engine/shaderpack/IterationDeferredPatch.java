package dev.engine_room.flywheel.backend.engine.shaderpack;

/**
 * Compile-time source patches of the Iteration profile: material and light capture into the
 * Iteration buffers (heads 1, nodes 2, counts 3, light heads 6), layer guards for the replayed
 * composites and the replay uniforms for the resolve passes.
 */
final class IterationDeferredPatch {
	/** Light heads of Iteration (bufferObject.6). */
	static final int LIGHT_HEADS = 6;

	private IterationDeferredPatch() {
	}

	/** Shadow programs of every stage see the deferred profile through a define. */
	static String shadow(String source) {
		return GuestPackPatches.define(source, "CRANKSHAFT_DEFERRED_SHADOW");
	}

	/** Contract fragments see the profile; the translucent contract also knows it is captured. */
	static String contract(String source, boolean translucent) {
		source = GuestPackPatches.define(source, "CRANKSHAFT_DEFERRED_CONTRACT");
		return translucent ? GuestPackPatches.define(source, "CRANKSHAFT_DEFERRED_TRANSLUCENT") : source;
	}

	static String captureMaterial(String source) {
		// Both false flags select material capture, unlike captureLight, which passes true for
		// light.
		return SundialDeferredPatch.capture(source, IterationReplayResources.STORAGE, LIGHT_HEADS, false, false);
	}

	/**
	 * Light fragments go to the light lists; additive ones are flagged. Native draws keep their own
	 * additive output and are captured all the same.
	 */
	static String captureLight(String source, boolean additive, boolean nativeDraw) {
		return SundialDeferredPatch.capture(source, IterationReplayResources.STORAGE, LIGHT_HEADS, true, additive);
	}

	/**
	 * composite50 resolves the replayed layers over the background in colour 13, composite51 closes
	 * the replay; both read the lists and the replay uniforms.
	 */
	static String resolve(String source, boolean first) {
		// Only fragment sources reach here, so the header is built without the compute flag.
		source = SundialDeferredPatch.header(source, IterationReplayResources.STORAGE, LIGHT_HEADS, false);
		return GuestPackPatches.define(source, first ? "FLW_ITERATION_RESOLVE_FIRST" : "FLW_ITERATION_RESOLVE");
	}

	/**
	 * Passes 5 to 25 run per pixel and skip far-layer pixels that hold no fragment; later passes
	 * (downscaled or gathered) only get the replay uniforms and are limited by the tile mask.
	 */
	static String guard(String source, boolean early, boolean compute) {
		// early is true for passes up to 25, as set in the adapter's transform. compute selects
		// the compute form of either patch.
		return early
				? SundialDeferredPatch.guardLayer(source, IterationReplayResources.STORAGE, LIGHT_HEADS, compute)
				: SundialDeferredPatch.header(source, IterationReplayResources.STORAGE, LIGHT_HEADS, compute);
	}
}
