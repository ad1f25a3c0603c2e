package dev.engine_room.flywheel.backend.engine.shaderpack;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * What one deferred profile replays: the native passes run once per far layer (its stages, in
 * native order), the pass that closes the replayed run, the resources that materialize each layer
 * and the storage layout the capture and replay kernels share.
 */
final class DeferredReplayPlan {
	private final DeferredReplayResources resources;
	private final Storage storage;
	private final DeferredReplayPass after;
	private final Stage[] stages;
	private final int tileRadius;

	DeferredReplayPlan(DeferredReplayResources resources, Storage storage, DeferredReplayPass after, Stage[] stages, int tileRadius) {
		// after() and validatePasses both read the last stage, so an empty array is refused here.
		if (stages.length == 0) {
			throw new IllegalArgumentException("A replay plan needs at least one stage");
		}
		this.resources = resources;
		this.storage = storage;
		this.after = after;
		// Stored as passed; stages() hands out this same array.
		this.stages = stages;
		this.tileRadius = tileRadius;
	}

	/**
	 * The stages must be native passes in native order, and the closing pass, when there is one,
	 * must come after the last stage.
	 */
	void validatePasses(List<? extends DeferredReplayPass> passes) {
		int previous = -1;
		for (var stage : stages) {
			// Passes are matched by identity, so a stage must hold the very instance that is in
			// the list.
			int index = indexOf(passes, stage.pass());
			if (index < 0) {
				throw new IllegalStateException("Replay stage is not a native pass: " + stage.pass().name());
			}
			if (index <= previous) {
				throw new IllegalStateException("Replay stages are out of native order: " + stage.pass().name());
			}
			previous = index;
		}
		// A closing pass missing from the list gives -1 and fails this check too.
		if (after != null && indexOf(passes, after) <= previous) {
			throw new IllegalStateException("Replay exit does not follow its stages: " + after.name());
		}
	}

	private static int indexOf(List<? extends DeferredReplayPass> passes, DeferredReplayPass pass) {
		for (int i = 0; i < passes.size(); i++) {
			if (passes.get(i) == pass) {
				return i;
			}
		}
		return -1;
	}

	DeferredReplayResources resources() {
		return resources;
	}

	Storage storage() {
		return storage;
	}

	/** The first native pass after the replayed stages, or {@code null} when they end the list. */
	DeferredReplayPass after() {
		return after;
	}

	Stage[] stages() {
		return stages;
	}

	/** Tiles around a covered tile that the layer mask also keeps, in tiles. */
	int tileRadius() {
		return tileRadius;
	}

	/**
	 * Collects the named native passes in native order; {@code null} when the first expected
	 * stage is missing.
	 */
	static Stage[] stages(List<DeferredReplayPass> passes, String first, Predicate<String> selected, boolean masked) {
		var result = new ArrayList<Stage>();
		for (var pass : passes) {
			if (selected.test(pass.name())) {
				// A pass whose program is 0 is never tile masked.
				result.add(new Stage(pass, masked && pass.program() != 0));
			}
		}
		// Also null when another selected pass comes before the one named first.
		if (result.isEmpty() || !result.getFirst().pass().name().equals(first)) {
			return null;
		}
		return result.toArray(Stage[]::new);
	}

	/** The native pass right after the last stage, or {@code null}. */
	static DeferredReplayPass after(List<DeferredReplayPass> passes, Stage[] stages) {
		// Expects stages built from this same list, so the last stage is found in it.
		int last = indexOf(passes, stages[stages.length - 1].pass());
		return last + 1 < passes.size() ? passes.get(last + 1) : null;
	}

	/** One replayed native pass; masked passes draw far layers only where the tile mask covers. */
	record Stage(DeferredReplayPass pass, boolean tileMasked) {
	}

	/**
	 * Storage layout of the capture: per-pixel list heads, a pool of nodes of {@code nodeBytes}
	 * each (two uvec4: link, depth, colour, normal; then material words and density), four count
	 * words (node demand, fallback flags, deepest layer count, observed value), the replay command
	 * buffer and, when tile masks are used, per-tile layer counts with dilation scratch. A binding
	 * of -1 is absent. Pool sizes are in nodes.
	 */
	record Storage(int nodeBytes, int headsBinding, int nodesBinding, int countsBinding, int commandsBinding, int tilesBinding,
				   int tileShift, long minNodes, int maxNodesPerPixel, long nodeGranule) {
		/**
		 * Two uvec4 of 16 bytes each.
		 */
		static final int NODE_BYTES = 32;
		/**
		 * 65536 nodes of 32 bytes is 2 MiB.
		 */
		static final long MIN_NODES = 65536L;
		static final int MAX_NODES_PER_PIXEL = 16;
		/**
		 * 4 * 1024 * 64 = 262144 nodes, or 8 MiB at 32 bytes per node.
		 */
		static final long NODE_GRANULE = 4L * 1024L * 64L;

		/** Layout without tiles, for the profiles whose stages are not tile masked. */
		static Storage untiled(int heads, int nodes, int counts, int commands) {
			// No tile binding (-1) and a tile shift of 0.
			return new Storage(NODE_BYTES, heads, nodes, counts, commands, -1, 0, MIN_NODES, MAX_NODES_PER_PIXEL, NODE_GRANULE);
		}
	}
}
