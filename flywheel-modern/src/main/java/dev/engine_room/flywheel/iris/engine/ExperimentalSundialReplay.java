/*
 * Replays a captured layer for the Sundial pipeline: snapshot copies color targets 0, 1, 2, 4 and
 * 5 with the current and opaque depths into saved textures, and rebuilds the plan when any
 * identity changes. materialize then copies color 5 and weather into the saved slot before drawing
 * the materialize pass, and advance draws the depth pass. The saved opaque depth is published
 * through ExperimentalReplayState.opaqueDepth until restore clears it. prepareCapture does
 * nothing.
 */
package dev.engine_room.flywheel.iris.engine;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.engine_room.flywheel.backend.compile.ShaderAssembly;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.irisshaders.iris.pipeline.CompositeRenderer;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.targets.ColorAttachmentPlan;
import net.irisshaders.iris.targets.RenderTargets;

final class ExperimentalSundialReplay implements ExperimentalReplayResources {
    private final RenderTargets targets; private final Object last; private final Set<Integer> readAlt;
    private final ExperimentalReplayProgram material, copy, depth, depthCopy;
    /**
     * Slots: 0 to 2 are colors 0 to 2, 3 the current depth, 4 and 6 both color 5, 5 the opaque
     * depth and 7 color 4.
     */
    private final GpuTextureView[] saved = new GpuTextureView[8], inputs = new GpuTextureView[8];
    private List<GpuTextureView> copyColors = List.of(), materialColors = List.of(), advanceColors = List.of();
    private Map<String, GpuTextureView> copyTextures, materialTextures, advanceTextures;
    private GpuTextureView plannedDepth, plannedResolved, color, resolved, currentDepth, opaqueDepth;
    /**
     * Set by snapshot so restore only clears the shared depth this object published.
     */
    private boolean borrowed;

    ExperimentalSundialReplay(IrisRenderingPipeline parent, RenderTargets targets, Object first, Object last) {
        this.targets = targets; this.last = last; readAlt = pass(first).stageReadsFromAlt;
        material = new ExperimentalReplayProgram(parent, "native_layer_materialize.frag", false, true, ShaderAssembly.NO_EXTRA, Set.of());
        copy = new ExperimentalReplayProgram(parent, "layer_copy.frag", false, false, ShaderAssembly.NO_EXTRA, Set.of());
        depth = new ExperimentalReplayProgram(parent, "layer_depth.frag", false, true, ShaderAssembly.NO_EXTRA, Set.of());
        depthCopy = new ExperimentalReplayProgram(parent, "native_layer_depth_copy.frag", false, true, ShaderAssembly.NO_EXTRA, Set.of());
    }

    private GpuTextureView color(int target) { return targets.get(target).getTextureView(readAlt.contains(target), false); }

    @Override public void prepareCapture() {}

    @Override public void snapshot(GpuBuffer indices, GpuBufferSlice command) {
        // opaqueDepth first holds the live target, as the input for slot 5, and is then swapped
        // for its copy.
        currentDepth = targets.getDepthTextureView(0); opaqueDepth = targets.getDepthTextureView(1); color = color(5);
        ColorAttachmentPlan slots = pass(last).attachments; int slot = -1;
        for (int i = 0; i < slots.targets().size(); i++) if (slots.targets().get(i).index() == 5) slot = i;
        // If several attachments write color 5, the last one found is used.
        if (slot < 0) throw new IllegalStateException("Sundial replay exit no longer writes color 5");
        resolved = pass(last).framebuffer_2.getColorViews().get(slot); inputs[0] = color(0); inputs[1] = color(1); inputs[2] = color(2);
        inputs[3] = currentDepth; inputs[4] = color; inputs[5] = opaqueDepth; inputs[6] = color; inputs[7] = color(4);
        GpuTextureView nodes = ExperimentalReplayState.layerNodes();
        // When no plan exists the isEmpty check short-circuits, so copyColors, still empty then,
        // is never indexed.
        boolean changed = materialColors.isEmpty() || materialColors.get(0) != inputs[0] || materialColors.get(1) != inputs[1]
                || materialColors.get(2) != inputs[2] || materialColors.get(3) != color || materialColors.get(4) != nodes
                || copyColors.get(1) != inputs[7] || plannedDepth != currentDepth || plannedResolved != resolved;
        for (int i = 0; i < saved.length; i++) {
            // Slot 4 is filled by the copy pass, so it only needs a matching texture.
            GpuTextureView next = i == 4 ? ExperimentalReplayTextures.ensure(saved[i], inputs[i])
                    : ExperimentalReplayTextures.snapshot(saved[i], inputs[i], depthCopy, indices, command);
            changed |= next != saved[i]; saved[i] = next;
        }
        // From here the saved copy replaces the live opaque depth for both advance and the shared
        // state.
        opaqueDepth = saved[5]; ExperimentalReplayState.opaqueDepth = opaqueDepth;
        if (changed) {
            copyColors = List.of(saved[4], inputs[7]); copyTextures = Map.of("color", color, "weather", saved[7]);
            materialColors = List.of(inputs[0], inputs[1], inputs[2], color, nodes);
            materialTextures = Map.of("saved0", saved[0], "saved1", saved[1], "saved2", saved[2], "savedDepth", saved[3],
                    "saved5", saved[4], "savedCloud", saved[6], "backDepth", opaqueDepth);
            // When the last stage resolves into color 5 itself, the advance pass draws into no
            // color and samples saved slot 4 instead of reading and writing one texture.
            advanceColors = resolved == color ? List.of() : List.of(color);
            advanceTextures = Map.of("depth", currentDepth, "color", resolved == color ? saved[4] : resolved);
            plannedDepth = currentDepth; plannedResolved = resolved;
        }
        borrowed = true;
    }

    @Override public void materialize(int layer, GpuBuffer indices, GpuBufferSlice command) {
        // Copy runs first because the material pass reads its result as saved5.
        copy.draw(copyColors, null, copyTextures, indices, command, layer);
        material.draw(materialColors, currentDepth, materialTextures, indices, command, layer);
    }

    @Override public void advance(int layer, GpuBuffer indices, GpuBufferSlice command) {
        depth.draw(advanceColors, opaqueDepth, advanceTextures, indices, command, layer);
    }

    /**
     * Clearing happens only after a snapshot, so a second restore or a close without a snapshot
     * leaves the shared state alone.
     */
    @Override public void restore() { if (borrowed) ExperimentalReplayState.opaqueDepth = null; borrowed = false; }

    @Override public void close() {
        // restore runs first so the shared state no longer refers to a texture being retired.
        restore(); for (GpuTextureView view : saved) if (view != null) ExperimentalReplayTextures.retire(view);
        material.close(); copy.close(); depth.close(); depthCopy.close();
    }

    private static CompositeRenderer.Pass pass(Object stage) { return (CompositeRenderer.Pass) stage; }
}
