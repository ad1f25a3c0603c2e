/*
 * Adapts SEUS packs to the deferred replay, in a plain form and a motion form that also keeps
 * colour 8. stage copies a replay vertex shader under each recipe target name, pairs it with a
 * bundled fragment and appends recipe properties. transform patches translucent fragments to
 * capture into the node lists and guards composite to composite4 per layer. validate rejects packs
 * lacking the needed colour targets, and replayPlan wraps those stages around Resources. Resources
 * is driven as snapshot once, then materialize and advance per layer, then release.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import static org.lwjgl.opengl.GL20.GL_FRAGMENT_SHADER;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Deferred OIT adapter for SEUS packs (composite to composite4); the motion form (SEUS HRR 3) also
 * keeps the motion vectors in colour 8. Works on OptiFine's three replay buffers: heads 0, nodes
 * 1, counts 2.
 */
final class SeusDeferredAdapter implements DeferredOitAdapter {
	/**
	 * The two instances differ only in motion, which switches the profile name, the colour 8 check
	 * and the colour 8 rematerialization.
	 */
	static final SeusDeferredAdapter STANDARD = new SeusDeferredAdapter(false);
	static final SeusDeferredAdapter MOTION = new SeusDeferredAdapter(true);
	/**
	 * Shared by transform and Resources, so the capture patches and the sort pass bind the same
	 * heads, nodes and counts buffers.
	 */
	static final DeferredReplayPlan.Storage STORAGE = DeferredReplayPlan.Storage.untiled(0, 1, 2, 3);

	private final boolean motion;

	private SeusDeferredAdapter(boolean motion) {
		this.motion = motion;
	}

	private DeferredOitProfile profile() {
		return motion ? DeferredOitProfile.SEUS_HRR3 : DeferredOitProfile.SEUS;
	}

	@Override
	public ContractPatches.Plan stage(GuestShaderPack pack, Map<String, String> originals, JsonObject recipe) throws IOException {
		var changes = new LinkedHashMap<String, String>();
		// A recipe without "programs" only changes colorwheel.properties.
		if (recipe.has("programs")) {
			for (var element : recipe.getAsJsonArray("programs")) {
				var program = element.getAsJsonObject();
				var target = program.get("target").getAsString();
				var vertex = program.has("vertex") ? program.get("vertex").getAsString() : "clrwl_gbuffers";
				var fragment = GuestPackPatches.resource(program.get("fragment").getAsString());
				// Every directory the vertex name resolves to gets a target pair: d + target +
				// ".vsh" holds d + vertex + ".vsh" and d + target + ".fsh" holds the bundled
				// fragment; one missing vertex source aborts the whole stage.
				for (var directory : GuestPackPatches.directories(originals, vertex)) {
					var source = originals.get(directory + vertex + ".vsh");
					if (source == null) {
						throw new UnsupportedOperationException("SEUS replay vertex is absent: " + directory + vertex);
					}
					changes.put(directory + target + ".vsh", source);
					changes.put(directory + target + ".fsh", fragment);
				}
			}
		}
		// With no original file the result is "\n" followed by the recipe properties, or just "\n"
		// when the recipe has none.
		changes.put("colorwheel.properties", originals.getOrDefault("colorwheel.properties", "")
				+ "\n" + (recipe.has("properties") ? recipe.get("properties").getAsString() : ""));
		// Changes are merged only after the loop, so the lookups above read the pack's own sources
		// even when a target shares a vertex name; the caller's map is modified.
		originals.putAll(changes);
		// emissiveLight is false unless the recipe sets it true.
		return new ContractPatches.Plan(
				Map.copyOf(originals),
				pack.prefix(),
				recipe.has("emissiveLight") && recipe.get("emissiveLight").getAsBoolean(),
				profile().name()
		);
	}

	@Override
	public String transform(String name, String source, int stage) {
		if (stage != GL_FRAGMENT_SHADER) {
			return source;
		}
		return switch (name) {
			// -1 gives no light-head define, so these fragments only append to the ordinary node
			// lists.
			case "gbuffers_water", "clrwl_gbuffers_translucent" -> SundialDeferredPatch.capture(source, STORAGE, -1, false, false);
			case "composite", "composite1", "composite2", "composite3", "composite4" -> SundialDeferredPatch.guardLayer(source, STORAGE, -1, false);
			default -> source;
		};
	}

	@Override
	public void validate(DeferredReplayTargets targets) {
		// Colour 7 banks are restored per layer, colours 1 and 2 carry the material.
		for (var index : new int[]{1, 2}) {
			// A format of 0 is treated as an absent target.
			if (targets.get(index).format() == 0) {
				throw new UnsupportedOperationException("SEUS colortex" + index + " is absent");
			}
		}
		if (targets.get(7).format() == 0) {
			throw new UnsupportedOperationException("SEUS colortex7 is absent");
		}
		if (motion && targets.get(8).format() == 0) {
			throw new UnsupportedOperationException("SEUS motion target colortex8 is absent");
		}
	}

	@Override
	public DeferredReplayPlan replayPlan(DeferredReplayTargets targets, List<DeferredReplayPass> passes) {
		// null when no stage is found, in which case there is no replay plan.
		var stages = DeferredReplayPlan.stages(passes, "composite",
				name -> name.equals("composite") || name.matches("composite[1-4]"), false);
		if (stages == null) {
			return null;
		}
		var resources = new Resources(targets, stages, motion);
		return new DeferredReplayPlan(resources, STORAGE, DeferredReplayPlan.after(passes, stages), stages, 0);
	}

	/**
	 * Per layer: restores the saved banks of colours 0 (when a stage writes it) and 7,
	 * rematerializes the material colours 1 and 2 (and motion 8) and the depth, and puts the
	 * background resolved so far into the bank of colour 1 the stages do not read first; advance
	 * then makes the layer depth the opaque depth and the resolved colour 1 the background.
	 */
	private static final class Resources extends DeferredReplayResources.Support {
		private final boolean motion;
		private final boolean restoreColor0;
		private final Draw material;
		private final Draw restore;
		private final Draw advance;
		/**
		 * Indexed like sources: 0 and 1 are the colour 0 banks, 2 and 3 colours 1 and 2, 4 and 5
		 * the colour 7 banks, 6 colour 8.
		 */
		private final int[] saved = new int[7];
		private final int[] sources = new int[7];
		/**
		 * Owned copies made in snapshot and deleted in release; advance keeps writing workingDepth
		 * and backColor so later layers see the nearer background.
		 */
		private int savedDepth, workingDepth, backColor;
		/**
		 * Target handles read in each snapshot; release does not delete them.
		 */
		private int currentDepth, resolved, mirror;

		Resources(DeferredReplayTargets targets, DeferredReplayPlan.Stage[] stages, boolean motion) {
			super(targets, stages[0].pass(), stages[stages.length - 1].pass());
			this.motion = motion;
			// Colour 0 is restored only if some stage lists draw buffer 0 or has any compute
			// passes.
			boolean color0 = false;
			for (var stage : stages) {
				for (int target : stage.pass().drawBuffers()) {
					color0 |= target == 0;
				}
				color0 |= stage.pass().computes().length > 0;
			}
			restoreColor0 = color0;
			try {
				material = draw("layer_materialize.frag", compilation -> {
					compilation.define("FLW_LAYER_SEUS");
					if (motion) {
						compilation.define("FLW_SEUS_MOTION");
					}
				});
				restore = draw("layer_restore.frag", compilation -> {
					if (restoreColor0) {
						compilation.define("FLW_SEUS_RESTORE_COLOR0");
					}
				});
				advance = draw("layer_depth.frag");
				sort(STORAGE, compilation -> {});
			} catch (RuntimeException | Error e) {
				close();
				throw e;
			}
		}

		@Override
		public void snapshot() {
			// A 0 source leaves its saved slot untouched by the loop below.
			sources[0] = restoreColor0 ? bank(0, false) : 0;
			sources[1] = restoreColor0 ? bank(0, true) : 0;
			sources[2] = color(1);
			sources[3] = color(2);
			// Both banks of colour 7 are saved whichever one the first stage reads.
			sources[4] = bank(7, false);
			sources[5] = bank(7, true);
			sources[6] = motion ? color(8) : 0;
			for (int i = 0; i < sources.length; i++) {
				if (sources[i] != 0) {
					// The previous handle is passed back, so snapshot can reuse an earlier copy.
					saved[i] = snapshot(saved[i], sources[i]);
				}
			}
			currentDepth = targets.depth();
			savedDepth = snapshot(savedDepth, currentDepth);
			workingDepth = snapshot(workingDepth, targets.opaqueDepth());
			backColor = snapshot(backColor, sources[2]);
			// The mirror is the bank of colour 1 the first stage does not read.
			mirror = bank(1, !first.readAlt().contains(1));
			resolved = resolved(1);
			if (resolved < 0) {
				throw new IllegalStateException("SEUS replay exit no longer writes material color");
			}
			borrowed = true;
		}

		@Override
		public void materialize(int layer, int indexType, long command) {
			// Restore runs first so the material is written over reverted banks for this layer.
			if (restoreColor0) {
				restore.draw(new int[]{sources[0], sources[1], sources[4], sources[5]}, 0,
						new String[]{"saved0Main", "saved0Alt", "saved7Main", "saved7Alt"},
						new int[]{saved[0], saved[1], saved[4], saved[5]}, layer, indexType, command);
			} else {
				restore.draw(new int[]{sources[4], sources[5]}, 0, new String[]{"saved7Main", "saved7Alt"},
						new int[]{saved[4], saved[5]}, layer, indexType, command);
			}
			// The material writes colours 1 and 2, the mirror bank, and colour 8 in the motion
			// form.
			int[] colors = motion ? new int[]{sources[2], sources[3], mirror, sources[6]} : new int[]{sources[2], sources[3], mirror};
			material.draw(colors, currentDepth,
					new String[]{"saved1", "saved2", "savedDepth", "backColor", "savedMotion"},
					new int[]{saved[2], saved[3], savedDepth, backColor, motion ? saved[6] : saved[2]}, layer, indexType, command);
		}

		@Override
		public void advance(int layer, int indexType, long command) {
			// Copies resolved into backColor and the layer depth into workingDepth, which the next
			// nearer layer reads as background and opaque depth.
			advance.draw(new int[]{backColor}, workingDepth, new String[]{"depth", "color"},
					new int[]{currentDepth, resolved}, layer, indexType, command);
		}

		@Override
		protected int workingDepth() {
			return workingDepth;
		}

		@Override
		public void release() {
			// Targets are restored before the saved copies they may refer to are deleted.
			restore();
			for (int i = 0; i < saved.length; i++) {
				saved[i] = delete(saved[i]);
			}
			savedDepth = delete(savedDepth);
			workingDepth = delete(workingDepth);
			backColor = delete(backColor);
		}
	}
}
