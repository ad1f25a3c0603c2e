/*
 * Builds the replay stages of one AUSM program array and tracks which color attachments are
 * flipped before and during each stage. create merges the fixed passes, the indexed fullscreen
 * programs and the compute programs by array index into Pass descriptors. As it walks the stages
 * it carries the flip set from targets.readAltScratch() forward, and each pass toggles its flipped
 * outputs for the stages after it. prepareFrame repeats the same toggles over the existing
 * descriptors each frame, so their entryAlt and readAlt sets follow the current flip state.
 * Pass.execute restores entryAlt on the framebuffer before running the stage's computes and then
 * its graphics program.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import com.google.common.primitives.Ints;
import com.luna.ausm.api.pipeline.fbo.Attachment;
import com.luna.ausm.api.pipeline.pack.ShaderProgramDirectives;
import com.luna.ausm.api.pipeline.shader.ProgramArrayId;
import com.luna.ausm.api.pipeline.shader.RenderPass;
import com.luna.ausm.impl.pipeline.PipelineContext;
import com.luna.ausm.impl.pipeline.shader.ComputeProgram;
import com.luna.ausm.impl.pipeline.shader.FullscreenArrayProgram;
import com.luna.ausm.impl.pipeline.shader.FullscreenProgramArray;
import com.luna.ausm.impl.pipeline.shader.PipelineProgram;

import it.unimi.dsi.fastutil.ints.IntArrays;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Translates AUSM's ordered replay descriptors into Flywheel callbacks. */
final class AusmReplayPasses {
    private AusmReplayPasses() {
    }

    /**
     * Stage indexes run from 0 up to the highest index any source uses. An index with no fixed
     * program, no graphics program and no computes yields no descriptor, so the result can skip
     * indexes, and it is empty when all three sources are empty because maxIndex stays -1.
     */
    static List<DeferredReplayPass> create(PipelineContext context, ProgramArrayId array, AusmReplayTargets targets) {
        FullscreenProgramArray fixedArray = context.fullscreenProgramArrays.get(array);
        var fixedPasses = fixedArray == null ? List.<RenderPass>of() : fixedArray.fixedPasses();
        List<FullscreenArrayProgram> graphicsPasses = context.fullscreenArrayPrograms.getOrDefault(array, List.of());
        List<ComputeProgram> computePasses = context.computeProgramArrays.getOrDefault(array, List.of());
        int maxIndex = fixedPasses.size() - 1;
        for (var program : graphicsPasses) maxIndex = Math.max(maxIndex, program.index());
        for (var program : computePasses) maxIndex = Math.max(maxIndex, program.arrayIndex());

        // alt is the targets' shared scratch set and is changed in place as stages are walked;
        // entryAlt and readAlt take copies, so later toggles do not alter earlier descriptors.
        IntSet alt = targets.readAltScratch();
        var result = new ArrayList<DeferredReplayPass>();
        for (int index = 0; index <= maxIndex; index++) {
            PipelineProgram fixed = index < fixedPasses.size() ? context.programs.get(fixedPasses.get(index)) : null;
            // A fixed pass that has no own program counts as absent, which lets an indexed
            // graphics program take that index.
            if (fixed != null && !fixed.hasOwnProgram()) fixed = null;
            FullscreenArrayProgram extra = null;
            for (var candidate : graphicsPasses) {
                if (candidate.index() != index || !candidate.hasProgram()) continue;
                // Each stage holds at most one graphics program: a second candidate, or one next
                // to a usable fixed pass, aborts the whole build.
                if (fixed != null || extra != null)
                    throw new UnsupportedOperationException("Multiple graphics programs in one replay stage");
                extra = candidate;
            }

            var stageComputes = new ArrayList<ComputeProgram>();
            for (var compute : computePasses) {
                if (compute.arrayIndex() == index) stageComputes.add(compute);
            }
            if (fixed == null && extra == null && stageComputes.isEmpty()) continue;

            // The name comes from the fixed pass first, then from the indexed program, then from
            // the array name with the index appended except at index 0; for example an array named
            // COMPOSITE gives composite at index 0 and composite3 at index 3.
            String name = fixed != null ? fixed.pass().name().toLowerCase(Locale.ROOT)
                    : extra != null ? extra.name()
                    : array.name().toLowerCase(Locale.ROOT) + (index == 0 ? "" : index);
            // A compute-only stage has null directives and no draw buffers, so Pass computes no
            // flipped outputs for it and sizes it to the full targets.
            var directives = fixed != null ? fixed.directives() : extra != null ? extra.directives() : null;
            var attachments = fixed != null ? fixed.drawBuffers() : extra != null ? extra.drawBuffers() : List.<Attachment>of();
            var entryAlt = new IntOpenHashSet(alt);

            // composite5 drawing to attachment 2 flips it before the pass's read state is captured.
            if (name.equals("composite5") && attachments.stream().anyMatch(a -> a.getIndex() == 2)) {
                toggle(alt, 2);
            }
            // readAlt is captured after the composite5 flip but before this pass's own output
            // flips, which apply only to the stages that follow.
            var readAlt = new IntOpenHashSet(alt);
            var descriptor = new Pass(context, array, index, fixed, extra, stageComputes,
                    directives, attachments, name, targets, entryAlt, readAlt);
            result.add(descriptor);
            for (int output : descriptor.flippedOutputs) toggle(alt, output);
        }
        return result;
    }

    /**
     * Flips membership: removes the index when it is present, otherwise adds it.
     */
    private static void toggle(IntSet values, int index) {
        if (!values.remove(index)) values.add(index);
    }

    /**
     * Each element is cast to Pass, so the list must come from create. It refills each
     * descriptor's entryAlt and readAlt in place from the current flip state, repeating create's
     * toggle sequence through the stored flipBefore and flippedOutputs.
     */
    static void prepareFrame(List<DeferredReplayPass> passes, AusmReplayTargets targets) {
        IntSet alt = targets.readAltScratch();
        for (var raw : passes) {
            var pass = (Pass) raw;
            pass.entryAlt.clear(); pass.entryAlt.addAll(alt);
            if (pass.flipBefore) toggle(alt, 2);
            pass.readAlt.clear(); pass.readAlt.addAll(alt);
            for (int output : pass.flippedOutputs) toggle(alt, output);
        }
    }

    /**
     * Descriptor for one stage; entryAlt and readAlt are mutable sets owned by the pass, and
     * prepareFrame refills them each frame.
     */
    private static final class Pass implements DeferredReplayPass {
        private final PipelineContext context;
        private final ProgramArrayId array;
        private final int index;
        private final PipelineProgram fixed;
        private final FullscreenArrayProgram extra;
        private final List<ComputeProgram> nativeComputes;
        private final Compute[] computes;
        private final ShaderProgramDirectives directives;
        private final int[] outputs;
        private final String name;
        private final AusmReplayTargets targets;
        private final IntSet entryAlt;
        private final IntSet readAlt;
        private final int[] flippedOutputs;
        private final boolean flipBefore;

        Pass(PipelineContext context, ProgramArrayId array, int index, PipelineProgram fixed, FullscreenArrayProgram extra, List<ComputeProgram> nativeComputes,
             ShaderProgramDirectives directives, List<Attachment> attachments, String name, AusmReplayTargets targets,
             IntSet entryAlt, IntSet readAlt) {
            this.context = context; this.array = array; this.index = index; this.fixed = fixed;
            this.extra = extra; this.nativeComputes = nativeComputes;
            // outputs holds the color indexes of the draw buffers in draw order, so slot n of
            // drawBuffers() maps to outputs[n].
            this.directives = directives; this.outputs = attachments.stream().mapToInt(Attachment::getIndex).toArray();
            this.name = name; this.targets = targets; this.entryAlt = entryAlt; this.readAlt = readAlt;
            // The directives decide which drawn attachments swap banks after this pass; with no
            // directives nothing swaps.
            this.flippedOutputs = directives == null ? IntArrays.EMPTY_ARRAY
                    : Arrays.stream(directives.flippedAttachments(attachments)).mapToInt(Attachment::getIndex).toArray();
            // Repeats the composite5 check from create so that prepareFrame can redo the pre-pass
            // flip without the attachment list.
            this.flipBefore = name.equals("composite5") && Ints.contains(outputs, 2);
            this.computes = new Compute[nativeComputes.size()];
            for (int i = 0; i < computes.length; i++) computes[i] = new Dispatch(context, nativeComputes.get(i), targets);
        }

        @Override public String name() { return name; }
        /**
         * Returns 0 when the stage has only compute work.
         */
        @Override public int program() { return fixed != null ? fixed.shaderProgram().getId() : extra != null ? extra.shaderProgram().getId() : 0; }
        @Override public Compute[] computes() { return computes; }
        /**
         * The viewport scale is applied to the current target size on every call, so a resize is
         * picked up without rebuilding the pass.
         */
        @Override public int width() { return directives == null ? targets.width() : directives.viewportScale().width(targets.width()); }
        @Override public int height() { return directives == null ? targets.height() : directives.viewportScale().height(targets.height()); }
        @Override public int[] drawBuffers() { return outputs; }
        @Override public IntSet readAlt() { return readAlt; }

        @Override
        public int outputTexture(int slot) {
            // The bank follows the read state: an output attachment in readAlt yields its main
            // texture, and one not in it yields its alt texture; for example outputs {2} with 2 in
            // readAlt returns attachment 2's main texture.
            int index = outputs[slot];
            var target = targets.get(index);
            return readAlt.contains(index) ? target.main() : target.alt();
        }

        @Override
        public void execute() {
            // Restores the flip flags this stage saw on entry, then runs the stage's computes
            // before the fixed pass and before the indexed program, so within a stage the computes
            // always run first.
            targets.readAlt(entryAlt);
            context.runComputeProgramsForArrayIndex(nativeComputes, index, context.computeBindingPass(array));
            if (fixed != null) context.runFullscreenPass(fixed);
            if (extra != null) context.runFullscreenArrayProgram(extra);
        }
    }

    /** Per-pass compute replay descriptor, reflecting the program AUSM assigned to the stage. */
    private static final class Dispatch implements DeferredReplayPass.Compute {
        private final ComputeProgram source;
        private final PipelineContext context;
        private final AusmReplayTargets targets;

        /**
         * Width and height start at -1, so the first groups() call always computes the work-group
         * counts.
         */
        private int width = -1;
        private int height = -1;
        private int[] groups;

        Dispatch(PipelineContext context, ComputeProgram source, AusmReplayTargets targets) {
            this.context = context;
            this.source = source;
            this.targets = targets;
        }

        /**
         * Caches source.workGroups for the current target size and recomputes only when the width
         * or height changes; the result is read as X, Y and Z from indexes 0 to 2.
         */
        private int[] groups() {
            if (width != targets.width() || height != targets.height()) {
                width = targets.width();
                height = targets.height();
                groups = source.workGroups(width, height);
            }
            return groups;
        }

        @Override public int program() { return source.program().getId(); }
        @Override public boolean indirect() { return source.hasIndirectPointer(); }
        /**
         * Looks up the indirect buffer's GL id through the storage buffer set on each call.
         */
        @Override public int indirectBuffer() { return context.shaderStorageBuffers.glBufferId(source.indirectBuffer()); }
        @Override public long indirectOffset() { return source.indirectOffset(); }
        @Override public int groupsX() { return groups()[0]; }
        @Override public int groupsY() { return groups()[1]; }
        @Override public int groupsZ() { return groups()[2]; }
    }
}
