/*
 * Brackets AUSM's source transform for each stage. The incoming source goes through the
 * deferred-replay transform before AUSM's own steps run. The transformed output goes through
 * ShaderCompatibility before the caller receives it. The stage number passed to AUSM is forwarded
 * to both calls.
 */
package dev.engine_room.flywheel.backend.mixin.mod.ausm;

import com.luna.ausm.api.pipeline.shader.RenderPass;

import dev.engine_room.flywheel.backend.engine.shaderpack.DeferredReplayCompilation;
import dev.engine_room.flywheel.backend.engine.shaderpack.shader.ShaderCompatibility;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * At the head of AUSM's transform the source goes through the deferred-replay transform; at the
 * return the result is normalized by {@link ShaderCompatibility}.
 */
@Pseudo
@Mixin(targets = "com.luna.ausm.impl.pipeline.pack.ShaderTransformPipeline", remap = false)
public abstract class ShaderTransformPipelineMixin {
    /**
     * Ordinal 0 with argsOnly picks the first String parameter, the source; the later parameters
     * are captured only as the method's arguments.
     */
    @ModifyVariable(
            method = "transform",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0,
            require = 1
    )
    private static String flw$deferredMaterial(String source, String originalSource, int stage,
                                               RenderPass pass) {
        return DeferredReplayCompilation.transform(source, stage);
    }

    @Inject(
            method = "transform",
            at = @At("RETURN"),
            cancellable = true,
            require = 1
    )
    private static void flw$normalizeInterface(String source, int stage, RenderPass pass,
                                               CallbackInfoReturnable<String> cir) {
        // Cancellable is needed to replace the return value; the result AUSM produced is the input
        // to normalize.
        cir.setReturnValue(ShaderCompatibility.normalize(cir.getReturnValue(), stage));
    }
}
