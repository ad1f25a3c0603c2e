/*
 * Adds three replay uniforms to Iris's common dynamic uniforms once Iris's own have been
 * registered. Each value comes from a lambda that reads the static ExperimentalReplayState on each
 * update, so the uniforms track the current layer and replay flag without being registered again.
 */
package dev.engine_room.flywheel.iris.experimental.mixin;

import dev.engine_room.flywheel.iris.engine.ExperimentalReplayState;

import net.irisshaders.iris.gl.state.FogMode;
import net.irisshaders.iris.gl.uniform.DynamicUniformHolder;
import net.irisshaders.iris.gl.uniform.UniformUpdateFrequency;
import net.irisshaders.iris.uniforms.CommonUniforms;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The layer controls for the guest-pack effect replay. The values are read through suppliers, so
 * they follow the current replay state.
 */
@Mixin(CommonUniforms.class)
abstract class ExperimentalReplayUniformsMixin {
    @Inject(method = "addDynamicUniforms", at = @At("RETURN"))
    private static void flywheel$replayUniforms(DynamicUniformHolder uniforms, FogMode fog, CallbackInfo ci) {
        // This name is what the program-resources mixin looks for in a pack's uniforms before it
        // reroutes depthtex1. It collapses the layer to a flag: layer 0 gives 0, and any other
        // layer (for example 3) gives 1.
        uniforms.uniform1i(UniformUpdateFrequency.CUSTOM, "flw_oitFarLayer", () -> ExperimentalReplayState.layer == 0 ? 0 : 1);
        // Passes the raw layer number through unchanged.
        uniforms.uniform1i(UniformUpdateFrequency.CUSTOM, "flw_oitLayerIndex", () -> ExperimentalReplayState.layer);
        // Set while a replay is running.
        uniforms.uniform1b(UniformUpdateFrequency.CUSTOM, "flw_oitReplaying", () -> ExperimentalReplayState.replaying);
    }
}
