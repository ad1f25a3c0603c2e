/*
 * Keeps one lazily built State for the current pack plan that has a replay profile, and drives it
 * from OptiFine's hooks. bindProgram clears the capture storage on the first bind of each frame,
 * rebinds the storage buffers and sets flw_oitActive. composites opens a CompositeScope for the
 * final, non-shadow composite run, and beforeProgram and beforeFinal forward into that scope. The
 * frame stamp links the two paths: composites throws if bindProgram has not cleared storage in the
 * same frame. Only one scope may be open at a time, held in active until it closes.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import dev.engine_room.flywheel.backend.FlwBackend;
import dev.engine_room.flywheel.backend.gl.GlStateTracker;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.optifine.shaders.IShaderPack;
import net.optifine.shaders.Program;
import net.optifine.shaders.Shaders;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GL45;

/**
 * OptiFine entry bridge. Program switches bind the replay storage buffers, and the final composites
 * are replayed through the deferred OIT renderer when the active pack has a replay profile.
 */
public final class OptifineReplayBridge {
    /**
     * Storage buffer binding points, each also an index into the buffer array of
     * OptifineReplayTargets.
     */
    private static final List<Integer> BINDINGS = List.of(0, 1, 2);

    private static State state;
    private static CompositeScope active;

    private OptifineReplayBridge() {
    }

    /**
     * Returns null outside world rendering, when no pack is loaded, or when the pack's plan has no
     * replay profile. A different plan object replaces the cached State, and the old one is closed
     * first. When the capture buffer is reallocated, captureFrame is reset so the next bindProgram
     * clears the new buffer.
     */
    private static State inputs() {
        if (!Shaders.shaderPackLoaded || !Shaders.isRenderingWorld) {
            return null;
        }
        IShaderPack delegate = Shaders.getShaderPack();
        ContractPatches.Plan plan = delegate instanceof OptifineShaderPack patched ? patched.plan() : null;
        if (plan == null || plan.replayProfile() == null) {
            return null;
        }
        if (state == null || state.plan != plan) {
            close();
            state = new State(plan);
        }
        if (state.targets.resize()) {
            state.captureFrame = Integer.MIN_VALUE;
        }
        return state;
    }

    /** Clears the capture once per frame, binds the replay storage and tells the program whether capture is active. */
    public static void bindProgram(Program program) {
        int handle = program.getId();
        if (handle == 0) {
            return;
        }
        State state = inputs();
        if (state == null) {
            return;
        }
        GlStateTracker._setProgram(handle);
        int frame = Shaders.frameCounter;
        // Comparing with the frame counter limits the clear to once per frame: a second bind in
        // frame 41 skips it, and the first bind in frame 42 clears again. A rejected State binds
        // storage but never clears.
        if (!state.rejected && state.captureFrame != frame) {
            state.clear.clear(state.targets, state.targets.width(), state.targets.height());
            state.captureFrame = frame;
        }
        state.bind();
        // The cached location is looked up again when OptiFine recreates the program under a new handle.
        CaptureUniform uniform = state.uniforms.get(program);
        if (uniform == null || uniform.program != handle) {
            uniform = new CaptureUniform(handle, GL20.glGetUniformLocation(handle, "flw_oitActive"));
            state.uniforms.put(program, uniform);
        }
        // A negative location means the program has no flw_oitActive uniform, so nothing is
        // written; otherwise it receives 0 when the State was rejected and 1 when capture is live.
        if (uniform.location >= 0) {
            GL45.glProgramUniform1i(handle, uniform.location, state.rejected ? 0 : 1);
        }
    }

    /**
     * Returns null unless this is the final output outside the shadow pass and a State exists that
     * was not rejected. The first successful call builds the passes and the renderer from the
     * native programs and reuses them until the State is replaced. The caller must close the
     * returned scope, which clears active.
     */
    public static CompositeScope composites(Program[] nativePrograms, boolean finalOutput) {
        if (finalOutput && !Shaders.isShadowPass) {
            State replay = inputs();
            if (replay != null && !replay.rejected) {
                if (active != null) {
                    throw new IllegalStateException("Nested OptiFine material composites");
                }
                CompositeScope scope = new CompositeScope(replay);
                if (replay.captureFrame != Shaders.frameCounter) {
                    throw new IllegalStateException("Deferred capture was not initialized before OptiFine composites");
                }
                if (replay.renderer == null) {
                    replay.passes = new OptifineReplayPasses(nativePrograms, replay.targets);
                    DeferredReplayPlan plan = replay.adapter.replayPlan(replay.targets, replay.passes.passes());
                    if (plan == null) {
                        throw new IllegalStateException("Checked SEUS composite stages are unavailable");
                    }
                    replay.renderer = new DeferredOitRenderer(plan, replay.passes.passes(), replay.targets);
                }
                return active = scope;
            }
        }
        return null;
    }

    public static void beforeProgram(Program program) {
        if (active != null) {
            active.before(program);
        }
    }

    public static void beforeFinal() {
        if (active != null) {
            active.finish(true);
        }
    }

    /**
     * True only while a replay execution is open and the GL current program counts as graphics for
     * it.
     */
    public static boolean graphics() {
        return DeferredReplayExecution.active() && DeferredReplayExecution.graphics(GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM));
    }

    static Iterable<Integer> storageBindings() {
        // Empty until a State exists, so callers iterate nothing before the first successful
        // inputs call.
        return state == null ? List.of() : BINDINGS;
    }

    static int storageHandle(int binding) {
        return state.targets.buffer(binding);
    }

    static void restoreStorage() {
        if (state != null) {
            state.bind();
        }
    }

    /**
     * Closes the open scope first, then clears the static field before closing the old State, so
     * state is already null if that close throws.
     */
    public static void close() {
        if (active != null) {
            active.close();
        }
        State closing = state;
        state = null;
        if (closing != null) {
            closing.close();
        }
    }

    /**
     * Covers one run of final composites. completed marks success: close then finishes the
     * renderer with true, and a close without completed reports failure.
     */
    public static final class CompositeScope implements AutoCloseable {
        private final State state;
        private DeferredReplayExecution execution;
        private boolean prepared;
        private boolean completed;

        private CompositeScope(State state) {
            this.state = state;
        }

        /**
         * Programs with no replay pass are ignored. Frame preparation runs once per scope, on the
         * first matched program, so it sees the flip state as it was before any composite ran.
         */
        private void before(Program program) {
            DeferredReplayPass pass = state.passes.find(program);
            if (pass == null) {
                return;
            }
            // The previous execution is closed before the next one opens, so at most one is live.
            if (execution != null) {
                execution.close();
                execution = null;
            }
            if (!prepared) {
                state.passes.prepareFrame();
                prepared = true;
            }
            state.bind();
            state.renderer.before(pass);
            state.passes.prepareNative(pass);
            execution = new DeferredReplayExecution(state.renderer, pass, 0, false);
        }

        public void completed() {
            completed = true;
        }

        @Override
        public void close() {
            try {
                finish(completed);
            } finally {
                // Cleared in the finally block so a throwing finish still lets a later composites
                // call open a scope.
                active = null;
            }
        }

        /**
         * beforeFinal calls this with success true before the final program; close calls it again
         * with the completed flag.
         */
        private void finish(boolean success) {
            if (execution != null) {
                execution.close();
                execution = null;
            }
            state.renderer.finish(success);
        }
    }

    /**
     * Remembers the GL handle a location was looked up for, so a program recreated under a new
     * handle gets a fresh lookup.
     */
    private record CaptureUniform(int program, int location) {
    }

    private static final class State implements AutoCloseable {
        private final ContractPatches.Plan plan;
        private final DeferredOitAdapter adapter;
        private final OptifineReplayTargets targets = new OptifineReplayTargets();
        private final DeferredCaptureClear clear = new DeferredCaptureClear(false);
        /**
         * Weak keys let Program objects that are no longer referenced elsewhere drop out of the
         * cache.
         */
        private final Map<Program, CaptureUniform> uniforms = new WeakHashMap<>();
        private OptifineReplayPasses passes;
        private DeferredOitRenderer renderer;
        /**
         * Set when the profile cannot run here. A rejected State still binds storage, but it skips
         * clears and composites and reports flw_oitActive as 0.
         */
        private boolean rejected;
        private int captureFrame = Integer.MIN_VALUE;

        State(ContractPatches.Plan plan) {
            this.plan = plan;
            // The profile lookup sits outside the try, so an unknown profile name makes valueOf
            // throw instead of marking the State rejected.
            adapter = DeferredOitProfile.valueOf(plan.replayProfile()).adapter();
            try {
                // Every profile except SEUS is rejected, and SEUS is then validated against the
                // targets. An UnsupportedOperationException from either step only marks the State
                // rejected and logs a warning.
                if (!plan.replayProfile().equals(DeferredOitProfile.SEUS.name())) {
                    throw new UnsupportedOperationException(
                            "This profile needs native targets or compute stages absent from OptiFine 1.12");
                }
                adapter.validate(targets);
            } catch (UnsupportedOperationException exception) {
                rejected = true;
                FlwBackend.LOGGER.warn("Deferred material ABI rejected; retaining native OptiFine rendering: {}",
                        exception.getMessage());
            }
        }

        private void bind() {
            for (int binding : BINDINGS) {
                GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, binding, targets.buffer(binding));
            }
        }

        @Override
        public void close() {
            // The nested finally blocks release the renderer, the clear and the targets in turn,
            // even if an earlier close throws.
            try {
                if (renderer != null) {
                    renderer.close();
                }
            } finally {
                try {
                    clear.close();
                } finally {
                    targets.close();
                }
            }
        }
    }
}
