package dev.engine_room.flywheel.backend.engine.shaderpack;

import java.util.List;

/**
 * Sundial replay over composite1 to composite6: colour 5 carries the lit scene; a copy pass keeps
 * the pre-replay colour 5 and the weather in colour 4, materialize writes the layer into colours
 * 0 to 2 and 5, and advance makes the resolved colour 5 and the layer depth the background of the
 * next nearer layer.
 */
final class SundialReplayResources extends DeferredReplayResources.Support {
	/** Heads 0, nodes 1, counts 2, light heads 5 (bufferObject.0-2 and .5); commands on 3. */
	static final DeferredReplayPlan.Storage STORAGE = DeferredReplayPlan.Storage.untiled(0, 1, 2, 3);
	/**
	 * Must equal SundialDeferredPatch.LIGHT_HEADS, since the sort shader and the patched fragments
	 * use the same light-heads binding.
	 */
	private static final int LIGHT_HEADS = 5;

	private final Draw material;
	private final Draw copy;
	private final Draw depth;
	/**
	 * Slots hold colours 0 to 2, the current depth, colour 5 for the copy pass, the opaque depth,
	 * colour 5 as the cloud copy, and colour 4.
	 */
	private final int[] saved = new int[8];
	private final int[] inputs = new int[8];
	private int currentDepth;
	private int opaqueDepth;
	private int color;
	private int resolved;

	private SundialReplayResources(DeferredReplayTargets targets, DeferredReplayPass first, DeferredReplayPass last) {
		super(targets, first, last);
		try {
			material = draw("layer_materialize.frag", compilation -> compilation.define("FLW_LAYER_SUNDIAL"));
			copy = draw("layer_copy.frag");
			depth = draw("layer_depth.frag");
			sort(STORAGE, compilation -> compilation.define("FLW_LAYER_LIGHT_HEADS", Integer.toString(LIGHT_HEADS)));
		} catch (RuntimeException | Error e) {
			// A failure while building one draw closes what was already built before the error is
			// rethrown.
			close();
			throw e;
		}
	}

	/**
	 * Replays composite1 to composite6, which must start at composite1; {@code null} when the pack
	 * has none of them.
	 */
	static DeferredReplayPlan plan(DeferredReplayTargets targets, List<DeferredReplayPass> passes) {
		// The whole name must match, so composite7 and composite10 are never replayed.
		var stages = DeferredReplayPlan.stages(passes, "composite1", name -> name.matches("composite[1-6]"), false);
		if (stages == null) {
			return null;
		}
		var resources = new SundialReplayResources(targets, stages[0].pass(), stages[stages.length - 1].pass());
		return new DeferredReplayPlan(resources, STORAGE, DeferredReplayPlan.after(passes, stages), stages, 0);
	}

	@Override
	public void snapshot() {
		currentDepth = targets.depth();
		opaqueDepth = targets.opaqueDepth();
		color = color(5);
		resolved = resolved(5);
		// A negative value means no pass writes colour 5 at the exit of the replayed range.
		if (resolved < 0) {
			throw new IllegalStateException("Sundial replay exit no longer writes color 5");
		}
		inputs[0] = color(0);
		inputs[1] = color(1);
		inputs[2] = color(2);
		inputs[3] = currentDepth;
		// Colour 5 appears twice: slot 4 is only sized to it and filled by the copy pass, slot 6
		// is saved as the cloud copy.
		inputs[4] = color;
		inputs[5] = opaqueDepth;
		inputs[6] = color;
		inputs[7] = color(4);
		for (int i = 0; i < saved.length; i++) {
			// Each slot's previous texture is passed back in and the returned one is kept.
			saved[i] = i == 4 ? ensure(saved[i], inputs[i]) : snapshot(saved[i], inputs[i]);
		}
		// From here the opaque depth is the saved copy, which advance keeps writing.
		borrowed = true;
	}

	@Override
	public void materialize(int layer, int indexType, long command) {
		copy.draw(new int[]{saved[4], inputs[7]}, 0, new String[]{"color", "weather"}, new int[]{color, saved[7]}, layer, indexType, command);
		// The copy runs first so saved5 holds this layer's pre-replay colour 5. Names and textures
		// pair by position, so savedCloud takes saved[6] and backDepth takes saved[5].
		material.draw(new int[]{inputs[0], inputs[1], inputs[2], color}, currentDepth,
				new String[]{"saved0", "saved1", "saved2", "savedDepth", "saved5", "savedCloud", "backDepth"},
				new int[]{saved[0], saved[1], saved[2], saved[3], saved[4], saved[6], saved[5]}, layer, indexType, command);
	}

	@Override
	public void advance(int layer, int indexType, long command) {
		// When the exit resolves into colour 5 itself, advance reads the saved copy and writes
		// depth only, so it never reads and writes one texture.
		boolean same = resolved == color;
		depth.draw(same ? new int[0] : new int[]{color}, saved[5], new String[]{"depth", "color"},
				new int[]{currentDepth, same ? saved[4] : resolved}, layer, indexType, command);
	}

	@Override
	protected int workingDepth() {
		return saved[5];
	}

	@Override
	public void release() {
		// Targets are restored before the saved textures are deleted.
		restore();
		for (int i = 0; i < saved.length; i++) {
			saved[i] = delete(saved[i]);
		}
	}
}
