/*
 * Turns OptiFine's linked composite programs into DeferredReplayPass objects and reproduces
 * OptiFine's ping-pong handling of colour targets for them. prepareFrame precomputes once per
 * composite run which bank each pass reads and which targets earlier passes flipped. Before each
 * pass draws, prepare restores that state: it sets OptiFine's flip flags, rebinds the snapshotted
 * textures and attaches the write banks. execute then draws the composite and applies the pass's
 * own flips.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import dev.engine_room.flywheel.backend.gl.GlStateTracker;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.GlStateManager;
import net.optifine.shaders.FlipTextures;
import net.optifine.shaders.Program;
import net.optifine.shaders.Shaders;

import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL45;

/** OptiFine 1.12 composite programs replayed as deferred passes on OptiFine's colour targets. */
final class OptifineReplayPasses {
    /**
     * Shared empty array returned by the computes method of each Pass.
     */
    private static final DeferredReplayPass.Compute[] NO_COMPUTES = new DeferredReplayPass.Compute[0];
    private final OptifineReplayTargets targets;
    private final List<DeferredReplayPass> passes;
    private final Map<Program, Pass> byProgram = new IdentityHashMap<>();
    /**
     * Working sets for prepareFrame, cleared and refilled each frame instead of being reallocated.
     */
    private final IntSet frameAlt = new IntOpenHashSet();
    private final IntSet frameFlipped = new IntOpenHashSet();
    /**
     * Texture bound on each of the first 16 units, snapshotted by prepareFrame and reapplied by
     * every Pass.prepare.
     */
    private final int[] initialTextures = new int[16];

    OptifineReplayPasses(Program[] nativePrograms, OptifineReplayTargets targets) {
        this.targets = targets;
        ArrayList<DeferredReplayPass> linked = new ArrayList<>();
        for (Program program : nativePrograms) {
            // Programs with id 0 get no pass, so find returns null for them and the scope skips
            // them.
            if (program.getId() != 0) {
                Pass pass = new Pass(program);
                byProgram.put(program, pass);
                linked.add(pass);
            }
        }
        passes = linked;
    }

    List<DeferredReplayPass> passes() {
        return passes;
    }

    DeferredReplayPass find(Program program) {
        return byProgram.get(program);
    }

    void prepareFrame() {
        // Snapshot the texture each unit has bound before the composites run.
        for (int unit = 0; unit < initialTextures.length; unit++) {
            initialTextures[unit] = GlStateManager.field_179174_p[unit].field_179059_b;
        }
        // Walk the passes in order from the current flip state so each pass knows which bank
        // it reads and which targets an earlier pass has already flipped.
        IntSet startFlipped = frameFlipped;
        startFlipped.clear();
        IntSet startAlt = frameAlt;
        targets.readAlt(startAlt);
        for (DeferredReplayPass value : passes) {
            Pass pass = (Pass) value;
            pass.readAlt.clear();
            pass.readAlt.addAll(startAlt);
            pass.flippedBefore.clear();
            pass.flippedBefore.addAll(startFlipped);
            for (int target = 0; target < pass.toggles.length; target++) {
                if (pass.toggles[target]) {
                    startFlipped.add(target);
                    // Each toggle flips the target's membership in startAlt. Example: if target 2
                    // starts alt, passes after the first toggling pass read it from main, passes
                    // after a second toggling pass read alt again, and flippedBefore holds 2 from
                    // the first toggle on.
                    if (!startAlt.remove(target)) startAlt.add(target);
                }
            }
        }
    }

    void prepareNative(DeferredReplayPass pass) {
        ((Pass) pass).prepare();
    }

    private static void bind(int unit, int texture) {
        GlStateTracker.hostActiveTexture(GL13.GL_TEXTURE0 + unit);
        GlStateManager.func_179144_i(texture);
    }

    /**
     * Each Pass shares the outer targets and texture snapshot, and owns the read and flip sets
     * that prepareFrame fills.
     */
    private final class Pass implements DeferredReplayPass {
        private final Program program;
        private final int[] outputs;
        private final boolean[] toggles;
        private final IntSet readAlt = new IntOpenHashSet();
        private final IntSet flippedBefore = new IntOpenHashSet();

        Pass(Program program) {
            this.program = program;
            var drawBuffers = program.getDrawBuffers();
            // Per-pass draw buffers as colour target indices; -1 where nothing is drawn.
            outputs = new int[drawBuffers.remaining()];
            for (int index = 0; index < outputs.length; index++) {
                // Reads by absolute index, so the buffer's position is left unchanged.
                int output = drawBuffers.get(drawBuffers.position() + index);
                // Example: GL_COLOR_ATTACHMENT3 becomes 3, and GL_NONE, which is 0, becomes -1.
                outputs[index] = output == 0 ? -1 : output - GL30.GL_COLOR_ATTACHMENT0;
            }
            // One flag per colour target that this pass flips after drawing.
            toggles = program.getToggleColorTextures();
            var scale = program.getRenderScale();
            // Only single-instance passes at the identity render scale can be replayed.
            if (program.getCountInstances() > 1 || scale != null && (scale.getScale() != 1.0f || scale.getOffsetX() != 0.0f || scale.getOffsetY() != 0.0f)) {
                throw new UnsupportedOperationException("Unsupported native composite shape: " + program.getName());
            }
        }

        @Override public String name() { return program.getName(); }

        @Override public int program() { return program.getId(); }

        @Override public DeferredReplayPass.Compute[] computes() { return NO_COMPUTES; }

        @Override public int width() { return OptifineReplayPasses.this.targets.width(); }

        @Override public int height() { return OptifineReplayPasses.this.targets.height(); }

        @Override public int[] drawBuffers() { return outputs; }

        @Override public IntSet readAlt() { return readAlt; }

        /**
         * Returns the bank that prepare attaches for writing, the opposite of the one the pass
         * reads.
         */
        @Override public int outputTexture(int slot) {
            int index = outputs[slot];
            return readAlt.contains(index) ? targets.get(index).main() : targets.get(index).alt();
        }

        void prepare() {
            OptifineReplayTargets targets = OptifineReplayPasses.this.targets;
            // Makes OptiFine's flip flags match this pass's precomputed read state, so the host's
            // own bank choice agrees with the textures bound here.
            targets.applyReadAlt(readAlt);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, Shaders.dfb);
            // Restore the texture bindings captured at the start of the frame.
            for (int unit = 0; unit < initialTextures.length; unit++) {
                bind(unit, initialTextures[unit]);
            }
            int[] units = Shaders.colorTextureImageUnit;
            for (int target = 0; target < toggles.length; target++) {
                DeferredReplayTargets.Target binding = targets.get(target);
                // Targets flipped by an earlier pass get their read bank rebound; the other bank is attached for writing.
                if (flippedBefore.contains(target)) {
                    bind(units[target], readAlt.contains(target) ? binding.alt() : binding.main());
                }
                GL45.glNamedFramebufferTexture(Shaders.dfb, GL30.GL_COLOR_ATTACHMENT0 + target,
                        readAlt.contains(target) ? binding.main() : binding.alt(), 0);
            }
            GL45.glNamedFramebufferTexture(Shaders.dfb, GL30.GL_DEPTH_ATTACHMENT, targets.depth(), 0);
            // Composites draw without depth testing or depth writes.
            GlStateTracker.hostActiveTexture(GL13.GL_TEXTURE0);
            GlStateManager.func_179097_i();
            GlStateManager.func_179132_a(false);
        }

        @Override public void execute() {
            // prepare runs again here, so the bindings and flips are set afresh even if something
            // changed them since. Mipmaps are generated only when the program's composite mipmap
            // setting is nonzero.
            prepare();
            Shaders.useProgram(program);
            if (program.getCompositeMipmapSetting() != 0) {
                Shaders.genCompositeMipmap();
            }
            Shaders.preDrawComposite();
            Shaders.drawComposite();
            Shaders.postDrawComposite();
            // Apply this pass's flips and swap the sampled and attached banks to match.
            FlipTextures flip = Shaders.dfbColorTexturesFlip;
            int[] units = Shaders.colorTextureImageUnit;
            for (int target = 0; target < toggles.length; target++) {
                if (toggles[target]) {
                    // After the flip, the unit samples the bank just written and the attachment
                    // moves to the other bank, which matches what prepareFrame computed for the
                    // next pass.
                    flip.flip(target);
                    bind(units[target], readAlt.contains(target) ? OptifineReplayPasses.this.targets.get(target).main() : OptifineReplayPasses.this.targets.get(target).alt());
                    GL45.glNamedFramebufferTexture(Shaders.dfb, GL30.GL_COLOR_ATTACHMENT0 + target,
                            readAlt.contains(target) ? OptifineReplayPasses.this.targets.get(target).alt() : OptifineReplayPasses.this.targets.get(target).main(), 0);
                }
            }
            // Leave texture unit 0 active.
            GlStateTracker.hostActiveTexture(GL13.GL_TEXTURE0);
        }
    }
}
