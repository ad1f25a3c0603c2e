package dev.engine_room.flywheel.backend.engine.shaderpack;

import java.util.List;

/**
 * Iteration replay over the guarded composites 5 to 50, drawn through the tile mask. The layer
 * sort runs natively in composite1 (iteration_layer_sort.comp); materialize writes the layer's
 * captured gbuffer values into colours 1 to 3 and the depth, and advance keeps the resolved colour
 * in colour 13, the background the composite50/51 resolve reads, and the layer depth as the
 * opaque depth of the next nearer layer.
 */
final class IterationReplayResources extends DeferredReplayResources.Support {
	/**
	 * Heads 1, nodes 2, counts 3, tiles 4 (bufferObject.1-4); 8x8 tiles, whose counts and
	 * dilation scratch fit the quarter-resolution buffer 4. Commands on 7.
	 */
	static final DeferredReplayPlan.Storage STORAGE = new DeferredReplayPlan.Storage(DeferredReplayPlan.Storage.NODE_BYTES,
			1, 2, 3, 7, 4, 3, DeferredReplayPlan.Storage.MIN_NODES, DeferredReplayPlan.Storage.MAX_NODES_PER_PIXEL,
			DeferredReplayPlan.Storage.NODE_GRANULE);
	/**
	 * Colour targets the material draw writes. saved[i] holds the snapshot of MATERIAL[i], bound
	 * as saved0 to saved2.
	 */
	private static final int[] MATERIAL = {1, 2, 3};
	/**
	 * Colour 13, whose main and alt textures the depth draw writes.
	 */
	private static final int BACK = 13;

	private final Draw material;
	private final Draw depth;
	private final int[] saved = new int[MATERIAL.length];
	private int savedDepth;
	private int workingDepth;
	private int currentDepth;
	private int resolved;

	/**
	 * If a draw fails to compile, whatever was already built is closed before the error is
	 * rethrown.
	 */
	private IterationReplayResources(DeferredReplayTargets targets, DeferredReplayPass first, DeferredReplayPass last) {
		super(targets, first, last);
		try {
			material = draw("layer_materialize.frag", compilation -> {
				compilation.define("FLW_LAYER_ITERATION");
				compilation.define("FLW_LAYER_HEADS", Integer.toString(STORAGE.headsBinding()));
				compilation.define("FLW_LAYER_NODES", Integer.toString(STORAGE.nodesBinding()));
				compilation.define("FLW_LAYER_COUNTS", Integer.toString(STORAGE.countsBinding()));
			});
			depth = draw("layer_depth.frag", compilation -> {
				compilation.define("FLW_LAYER_HEADS", Integer.toString(STORAGE.headsBinding()));
				compilation.define("FLW_LAYER_NODES", Integer.toString(STORAGE.nodesBinding()));
			});
		} catch (RuntimeException | Error e) {
			close();
			throw e;
		}
	}

	/** Replays composite5 to composite50, tile masked where they draw; the first must be composite5. */
	static DeferredReplayPlan plan(DeferredReplayTargets targets, List<DeferredReplayPass> passes) {
		// Stage selection uses the same name rule and the same 5..50 range as
		// IterationDeferredAdapter.transform. composite5 must be the first stage.
		var stages = DeferredReplayPlan.stages(passes, "composite5", name -> {
			var family = name.replaceFirst("_[a-z]$", "");
			if (!family.matches("composite[0-9]+")) {
				return false;
			}
			int pass = Integer.parseInt(family.substring("composite".length()));
			return pass >= 5 && pass <= 50;
		}, true);
		// No usable stages means no replay plan.
		if (stages == null) {
			return null;
		}
		// The layer stencil has the targets' size, so passes drawn at another scale replay unmasked.
		for (int i = 0; i < stages.length; i++) {
			var pass = stages[i].pass();
			if (stages[i].tileMasked() && (pass.width() != targets.width() || pass.height() != targets.height())) {
				// Same pass, with only the tile mask dropped.
				stages[i] = new DeferredReplayPlan.Stage(pass, false);
			}
		}
		var resources = new IterationReplayResources(targets, stages[0].pass(), stages[stages.length - 1].pass());
		return new DeferredReplayPlan(resources, STORAGE, DeferredReplayPlan.after(passes, stages), stages, 1);
	}

	@Override
	public void prepareCapture() {
		// composite1 sorted the lists and counted the layers before the first stage.
	}

	@Override
	public void snapshot() {
		// Read before the snapshots, so materialize and advance use this frame's depth target.
		currentDepth = targets.depth();
		for (int i = 0; i < MATERIAL.length; i++) {
			saved[i] = snapshot(saved[i], color(MATERIAL[i]));
		}
		savedDepth = snapshot(savedDepth, currentDepth);
		workingDepth = snapshot(workingDepth, targets.opaqueDepth());
		// A negative result means no resolved texture, so the last stage's first output is used
		// instead.
		resolved = resolved(0);
		if (resolved < 0) {
			var buffers = last.drawBuffers();
			if (buffers.length == 0) {
				throw new IllegalStateException("Iteration replay exit draws nothing");
			}
			resolved = last.outputTexture(0);
		}
		// Set only after every snapshot has succeeded.
		borrowed = true;
	}

	@Override
	public void materialize(int layer, int indexType, long command) {
		int[] colors = new int[MATERIAL.length];
		for (int i = 0; i < colors.length; i++) {
			colors[i] = color(MATERIAL[i]);
		}
		// Names and values are paired by position.
		material.draw(colors, currentDepth, new String[]{"saved0", "saved1", "saved2", "savedDepth"},
				new int[]{saved[0], saved[1], saved[2], savedDepth}, layer, indexType, command);
	}

	@Override
	public void advance(int layer, int indexType, long command) {
		var back = targets.get(BACK);
		// The draw is tested against the working depth and reads the current depth and the
		// resolved colour.
		depth.draw(new int[]{back.main(), back.alt()}, workingDepth, new String[]{"depth", "color"},
				new int[]{currentDepth, resolved}, layer, indexType, command);
	}

	@Override
	protected int workingDepth() {
		return workingDepth;
	}

	@Override
	public void release() {
		// Targets are restored before the snapshot textures are deleted.
		restore();
		for (int i = 0; i < saved.length; i++) {
			saved[i] = delete(saved[i]);
		}
		savedDepth = delete(savedDepth);
		workingDepth = delete(workingDepth);
	}
}
