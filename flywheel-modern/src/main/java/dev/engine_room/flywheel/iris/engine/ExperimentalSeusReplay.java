/*
 * Replays a captured layer through SEUS-specific passes: it copies selected Iris color targets and
 * depth textures into saved textures, then per layer restores those colors, runs a materialize
 * pass and advances a working depth. prepareCapture runs a sort compute pass over the opaque
 * depth, and snapshot copies the textures and rebuilds the draw plans when any texture identity
 * has changed. materialize and advance then draw each layer from that cached plan. snapshot
 * publishes the working depth through ExperimentalReplayState.opaqueDepth, restore clears it, and
 * close releases the saved textures and all five programs.
 */
package dev.engine_room.flywheel.iris.engine;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.engine_room.flywheel.backend.compile.ShaderAssembly;
import dev.engine_room.flywheel.iris.compile.patches.SeusReplayShaders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.irisshaders.iris.pipeline.CompositeRenderer;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.programs.ComputeProgram;
import net.irisshaders.iris.targets.ColorAttachmentPlan;
import net.irisshaders.iris.targets.RenderTargets;

import org.joml.Vector3i;

final class ExperimentalSeusReplay implements ExperimentalReplayResources {
    /**
     * last is the final composite stage, whose framebuffer supplies the resolved color; readAlt
     * comes from the first stage and decides which bank of each target counts as current.
     */
    private final RenderTargets targets; private final Object last; private final Set<Integer> readAlt; private final boolean motion, restoreColor0;
    private final ExperimentalReplayProgram sort, material, restore, advance, depthCopy;
    /**
     * Slot layout shared by both arrays: 0 and 1 are the main and alternate banks of color 0, 2
     * and 3 the current views of colors 1 and 2, 4 and 5 the two banks of color 7, and 6 color 8
     * when motion is on; slots 0, 1 and 6 stay null when their feature is off.
     */
    private final GpuTextureView[] saved = new GpuTextureView[7], sources = new GpuTextureView[7];
    private final Vector3i sortGroups = new Vector3i();
    /**
     * An empty materialColors marks that no plan has been built yet, which forces the first
     * snapshot to plan.
     */
    private List<GpuTextureView> restoreColors = List.of(), materialColors = List.of(), advanceColors;
    private Map<String, GpuTextureView> sortTextures = Map.of(), restoreTextures, materialTextures, advanceTextures;
    private GpuTextureView sortDepth, plannedDepth, plannedResolved, savedDepth, savedOpaque, workingDepth, backColor;

    ExperimentalSeusReplay(IrisRenderingPipeline parent, RenderTargets targets, List<Object> stages, boolean motion) {
        this.targets = targets; this.motion = motion; last = stages.getLast(); readAlt = pass(stages.getFirst()).stageReadsFromAlt;
        // Color 0 only needs restoring when some stage draws to it or runs a compute program.
        restoreColor0 = stages.stream().anyMatch(stage -> {
            for (int target : pass(stage).drawBuffers) if (target == 0) return true;
            for (ComputeProgram compute : pass(stage).computes_2) if (compute != null) return true;
            return false;
        });
        sort = new ExperimentalReplayProgram(parent, "seus_sort.comp", true, false, SeusReplayShaders::sort, Set.of());
        // Without motion, the node and mirror outputs take attachment locations 2 and 3, matching
        // their positions after the two material colors in plan.
        material = new ExperimentalReplayProgram(parent, "seus_materialize.frag", false, true, compilation -> {
            if (motion) compilation.define("FLW_SEUS_MOTION");
            else {
                compilation.define("FLW_SEUS_NODE_LOCATION", "2");
                compilation.define("FLW_SEUS_MIRROR_LOCATION", "3");
            }
        }, Set.of());
        restore = new ExperimentalReplayProgram(parent, "native_seus_restore.frag", false, false, compilation -> {
            if (restoreColor0) compilation.define("FLW_SEUS_RESTORE_COLOR0");
        }, Set.of());
        advance = new ExperimentalReplayProgram(parent, "layer_depth.frag", false, true, ShaderAssembly.NO_EXTRA, Set.of());
        depthCopy = new ExperimentalReplayProgram(parent, "native_layer_depth_copy.frag", false, true, ShaderAssembly.NO_EXTRA, Set.of());
    }

    /**
     * color reads whichever bank the first stage treats as current, while bank picks a bank
     * explicitly.
     */
    private GpuTextureView color(int index) { return targets.get(index).getTextureView(readAlt.contains(index), false); }
    private GpuTextureView bank(int index, boolean alternate) { return targets.get(index).getTextureView(alternate, false); }

    @Override public void prepareCapture() {
        int width = targets.getCurrentWidth(), height = targets.getCurrentHeight();
        GpuTextureView opaque = targets.getDepthTextureView(1);
        // The texture map is rebuilt only when the opaque depth view changes, so steady frames
        // reuse it.
        if (sortDepth != opaque) { sortDepth = opaque; sortTextures = Map.of("opaqueDepth", opaque); }
        // Groups cover half resolution in tiles of 8; at 1920x1080 this gives (960+8)/8 = 121 by
        // (540+8)/8 = 68, reaching past the 960 and 540 edges.
        sort.dispatch(sortTextures, width, height, sortGroups.set((width / 2 + 8) / 8, (height / 2 + 8) / 8, 1));
    }

    /**
     * Any change in a source view, a saved copy, the depth views, the resolved view or the node
     * and mirror views sets changed, and only then is the plan rebuilt.
     */
    @Override public void snapshot(GpuBuffer indices, GpuBufferSlice command) {
        boolean changed = materialColors.isEmpty();
        changed |= source(0, restoreColor0 ? bank(0, false) : null);
        changed |= source(1, restoreColor0 ? bank(0, true) : null);
        changed |= source(2, color(1));
        changed |= source(3, color(2));
        changed |= source(4, bank(7, false));
        changed |= source(5, bank(7, true));
        changed |= source(6, motion ? color(8) : null);
        // Null sources are skipped, so their saved copies stay as they were.
        for (int i = 0; i < sources.length; i++) if (sources[i] != null) {
            GpuTextureView next = ExperimentalReplayTextures.snapshot(saved[i], sources[i], depthCopy, indices, command);
            changed |= saved[i] != next; saved[i] = next;
        }
        GpuTextureView currentDepth = targets.getDepthTextureView(0), opaque = targets.getDepthTextureView(1),
                nextDepth = ExperimentalReplayTextures.snapshot(savedDepth, currentDepth, depthCopy, indices, command),
                nextOpaque = ExperimentalReplayTextures.snapshot(savedOpaque, opaque, depthCopy, indices, command),
                nextWorking = ExperimentalReplayTextures.snapshot(workingDepth, opaque, depthCopy, indices, command),
                nextBack = ExperimentalReplayTextures.snapshot(backColor, sources[2], depthCopy, indices, command);
        changed |= savedDepth != nextDepth || savedOpaque != nextOpaque || workingDepth != nextWorking || backColor != nextBack;
        savedDepth = nextDepth; savedOpaque = nextOpaque; workingDepth = nextWorking; backColor = nextBack;
        // The mirror is the bank of color 1 opposite the one being read.
        GpuTextureView nodes = ExperimentalReplayState.layerNodes(), mirror = bank(1, !readAlt.contains(1));
        ColorAttachmentPlan slots = pass(last).attachments; int slot = -1;
        // Finds which attachment of the last stage writes color 1; if several do, the last match
        // wins.
        for (int i = 0; i < slots.targets().size(); i++) if (slots.targets().get(i).index() == 1) slot = i;
        if (slot < 0) throw new IllegalStateException("SEUS replay exit no longer writes material color");
        GpuTextureView resolved = pass(last).framebuffer_2.getColorViews().get(slot);
        // The isEmpty check guards the index arithmetic; a built plan always ends with nodes then
        // mirror, so the last two entries compare against them.
        changed |= plannedDepth != currentDepth || plannedResolved != resolved || !materialColors.isEmpty()
                && (materialColors.get(materialColors.size() - 2) != nodes || materialColors.getLast() != mirror);
        if (changed) plan(currentDepth, resolved, nodes, mirror);
        // Published on every snapshot, not only when replanning.
        ExperimentalReplayState.opaqueDepth = workingDepth;
    }

    /**
     * Stores the view and reports whether its identity differed from the stored one.
     */
    private boolean source(int index, GpuTextureView view) { boolean changed = sources[index] != view; sources[index] = view; return changed; }

    private void plan(GpuTextureView currentDepth, GpuTextureView resolved, GpuTextureView nodes, GpuTextureView mirror) {
        ArrayList<GpuTextureView> restoreTargets = new ArrayList<>(); HashMap<String, GpuTextureView> restored = new HashMap<>();
        // Color 0 banks come first only when restoreColor0 is set, and the color 7 banks always
        // follow, matching the restore shader's define.
        if (restoreColor0) { restoreTargets.add(sources[0]); restoreTargets.add(sources[1]); restored.put("saved0Main", saved[0]); restored.put("saved0Alt", saved[1]); }
        restoreTargets.add(sources[4]); restoreTargets.add(sources[5]); restored.put("saved7Main", saved[4]); restored.put("saved7Alt", saved[5]);
        restoreColors = List.copyOf(restoreTargets); restoreTextures = Map.copyOf(restored);
        ArrayList<GpuTextureView> colors = new ArrayList<>(List.of(sources[2], sources[3]));
        HashMap<String, GpuTextureView> textures = new HashMap<>(Map.of("saved1", saved[2], "saved2", saved[3], "savedDepth", savedDepth,
                "backColor", backColor, "backDepth", workingDepth, "savedOpaque", savedOpaque));
        if (motion) { colors.add(sources[6]); textures.put("savedMotion", saved[6]); }
        // Nodes and mirror go last, an order that snapshot's change check depends on.
        colors.add(nodes); colors.add(mirror); materialColors = List.copyOf(colors); materialTextures = Map.copyOf(textures);
        // Advance draws the resolved color and current depth into the back color copy.
        advanceColors = List.of(backColor); advanceTextures = Map.of("depth", currentDepth, "color", resolved);
        plannedDepth = currentDepth; plannedResolved = resolved;
    }

    /**
     * Restore runs before material so the material pass draws over restored colors; restore binds
     * no depth.
     */
    @Override public void materialize(int layer, GpuBuffer indices, GpuBufferSlice command) {
        restore.draw(restoreColors, null, restoreTextures, indices, command, layer);
        material.draw(materialColors, plannedDepth, materialTextures, indices, command, layer);
    }

    @Override public void advance(int layer, GpuBuffer indices, GpuBufferSlice command) {
        // Uses workingDepth, the copy of opaque depth, so the real opaque depth target is not
        // drawn into.
        advance.draw(advanceColors, workingDepth, advanceTextures, indices, command, layer);
    }

    @Override public void restore() { ExperimentalReplayState.opaqueDepth = null; }

    @Override public void close() {
        // Clears the published depth before retiring the textures it may point to.
        restore(); for (GpuTextureView view : saved) if (view != null) ExperimentalReplayTextures.retire(view);
        for (GpuTextureView view : new GpuTextureView[] { savedDepth, savedOpaque, workingDepth, backColor }) if (view != null) ExperimentalReplayTextures.retire(view);
        sort.close(); material.close(); restore.close(); advance.close(); depthCopy.close();
    }

    private static CompositeRenderer.Pass pass(Object stage) { return (CompositeRenderer.Pass) stage; }
}
