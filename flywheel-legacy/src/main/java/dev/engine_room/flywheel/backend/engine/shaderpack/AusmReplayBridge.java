/*
 * Connects the shader pipeline to a deferred replay renderer when the active patch plan names a
 * replay profile. bindAusmProgram runs at program binds: it clears the capture targets once per
 * pipeline frame and sets flw_oitActive. runAusmArray then replays the captured passes for the
 * composite array, returning true only after a replay. State lives in one static AusmState,
 * rebuilt when the plan object changes or the targets stop matching the context, and released by
 * closeAusm. The graphics and compute hooks forward the currently bound program to
 * DeferredReplayExecution while it is active.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import com.luna.ausm.api.pipeline.shader.ProgramArrayId;
import com.luna.ausm.impl.pipeline.PipelineContext;
import com.luna.ausm.impl.pipeline.shader.ShaderProgram;

import dev.engine_room.flywheel.backend.FlwBackend;
import dev.engine_room.flywheel.backend.gl.GlStateTracker;

import java.util.List;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GL45;

public final class AusmReplayBridge {
    private static AusmState ausm;

    private AusmReplayBridge() {
    }

    public static void closeAusm() {
        // The field is cleared before close, so a throw from close still leaves nothing cached.
        AusmState previous = ausm;
        ausm = null;
        if (previous != null) {
            previous.close();
        }
    }

    private static ContractPatches.Plan plan(PipelineContext context) {
        return AusmContractShaderProperties.of(context.shaderProperties).flywheel$patches();
    }

    private static AusmState inputs(PipelineContext context) {
        ContractPatches.Plan plan = plan(context);
        // A missing plan or replay profile means replay is off for this pack.
        if (plan == null || plan.replayProfile() == null) {
            return null;
        }
        // The plan is compared by identity, so a replaced plan object rebuilds the state even if
        // its contents are equal.
        if (ausm == null || ausm.plan != plan || !ausm.targets.matches(context)) {
            closeAusm();
            ausm = new AusmState(context, plan);
        }
        return ausm;
    }

    public static void bindAusmProgram(ShaderProgram shader) {
        int program = shader.getId();
        PipelineContext context = PipelineContext.getInstance();
        if (!context.isActive()) {
            return;
        }
        ContractPatches.Plan plan = plan(context);
        if (plan == null || plan.replayProfile() == null) {
            return;
        }
        // glProgramUniform1i below writes to the program directly, so only the tracker is updated
        // here and no bind call is issued.
        GlStateTracker._setProgram(program);
        AusmState state = inputs(context);
        long frame = context.pipelineFrameId;
        // Rejected states never clear. Example: the first bind in frame 7 clears and stores 7, and
        // later binds in frame 7 skip the clear.
        if (!state.rejected && state.captureFrame != frame) {
            state.clearCapture(frame);
        }
        // 1 only when the adapter accepted the targets; GL ignores a location of -1, so a program
        // without this uniform is left unchanged.
        int location = shader.getUniformLocation("flw_oitActive");
        GL45.glProgramUniform1i(program, location, state.rejected ? 0 : 1);
    }

    public static boolean runAusmArray(Object pipeline, ProgramArrayId array) {
        if (array != ProgramArrayId.COMPOSITE) {
            return false;
        }
        PipelineContext context = (PipelineContext) pipeline;
        AusmState state = inputs(context);
        if (state == null || state.rejected) {
            return false;
        }
        // The capture must have been cleared by a program bind in this same frame before the
        // composite replay runs.
        if (state.captureFrame != context.pipelineFrameId) {
            throw new IllegalStateException("Deferred capture was not initialized before native composites");
        }
        context.shaderStorageBuffers.bind();
        // Passes and renderer are built lazily once per AusmState and reused across frames until
        // the state is rebuilt.
        if (state.renderer == null) {
            state.passes = AusmReplayPasses.create(context, array, state.targets);
            DeferredReplayPlan replay = state.adapter.replayPlan(state.targets, state.passes);
            if (replay == null) {
                throw new IllegalStateException("Checked material composite stages are unavailable");
            }
            state.renderer = new DeferredOitRenderer(replay, state.passes, state.targets);
        }
        AusmReplayPasses.prepareFrame(state.passes, state.targets);
        // finish(true) runs on success and finish(false) on any exception or error, which is then
        // rethrown.
        try {
            for (DeferredReplayPass pass : state.passes) {
                state.renderer.executeNative(pass);
            }
            state.renderer.finish(true);
        } catch (RuntimeException | Error error) {
            state.renderer.finish(false);
            throw error;
        }
        return true;
    }

    public static boolean graphics() {
        // The bound program is read back from GL, so these hooks act on whatever program is
        // current at the call.
        return DeferredReplayExecution.active()
                && DeferredReplayExecution.graphics(GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM));
    }

    public static boolean compute(int x, int y, int z) {
        return DeferredReplayExecution.active()
                && DeferredReplayExecution.compute(GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM), x, y, z);
    }

    public static boolean computeIndirect(long offset) {
        return DeferredReplayExecution.active()
                && DeferredReplayExecution.computeIndirect(
                GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM),
                GL11.glGetInteger(GL43.GL_DISPATCH_INDIRECT_BUFFER_BINDING),
                offset);
    }

    private static final class AusmState {
        private final ContractPatches.Plan plan;
        private final AusmReplayTargets targets;
        private final DeferredOitAdapter adapter;
        private final DeferredCaptureClear clear;
        private List<DeferredReplayPass> passes;
        private DeferredOitRenderer renderer;
        private boolean rejected;
        /**
         * Long.MIN_VALUE differs from the first pipeline frame id, so the first bind always
         * clears.
         */
        private long captureFrame = Long.MIN_VALUE;

        AusmState(PipelineContext context, ContractPatches.Plan plan) {
            this.plan = plan;
            adapter = DeferredOitProfile.valueOf(plan.replayProfile()).adapter();
            clear = new DeferredCaptureClear(adapter);
            targets = new AusmReplayTargets(context);
            // A validation failure marks the state rejected and logs one warning instead of
            // propagating, and the state is kept so later frames do not retry.
            try {
                adapter.validate(targets);
            } catch (UnsupportedOperationException error) {
                rejected = true;
                FlwBackend.LOGGER.warn(
                        "Deferred material ABI rejected; retaining native frame: {}",
                        error.getMessage());
            }
        }

        void clearCapture(long frame) {
            clear.clear(targets, targets.width(), targets.height(), frame);
            captureFrame = frame;
        }

        /**
         * The clear helper is closed in finally even if closing the renderer throws.
         */
        void close() {
            try {
                if (renderer != null) {
                    renderer.close();
                }
            } finally {
                clear.close();
            }
        }
    }
}
