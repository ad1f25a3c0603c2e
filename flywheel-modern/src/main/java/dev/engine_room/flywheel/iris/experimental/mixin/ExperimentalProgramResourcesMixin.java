package dev.engine_room.flywheel.iris.experimental.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.engine_room.flywheel.iris.engine.ExperimentalReplayState;
import dev.engine_room.flywheel.iris.experimental.ExternalStorageBindings;

import java.util.List;
import java.util.Set;

import net.irisshaders.iris.gl.sampler.SamplerHolder;
import net.irisshaders.iris.gl.texture.InternalTextureFormat;
import net.irisshaders.iris.pipeline.transform.ShaderResourceLayout;
import net.irisshaders.iris.samplers.PackSamplers;
import net.irisshaders.iris.samplers.ProgramResources;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Iris's boundary against arbitrary guest-pack code.
 * <ul>
 *   <li>Replay depth: when the pack declares the replay uniforms, {@code depthtex1} resolves to the
 *       replay's opaque depth while replaying.</li>
 *   <li>Unbound storage: storage names reported through {@link ExternalStorageBindings} are dropped
 *       from the declaration list used for the buffer bindings.</li>
 *   <li>Layer images: the OIT layer-node image is appended to every program's resources.</li>
 * </ul>
 */
@Mixin(ProgramResources.class)
abstract class ExperimentalProgramResourcesMixin implements ExternalStorageBindings {
    /**
     * The full declaration list as Iris built it; it is left untouched so that dropping names
     * never loses the original set.
     */
    @Shadow
    @Final
    private List<ShaderResourceLayout.Descriptor> storageDeclarations;

    /**
     * Null until external storage is reported, and in that case the buffer bindings use Iris's own
     * list unchanged.
     */
    @Unique
    private List<ShaderResourceLayout.Descriptor> flywheel$packStorage;
    /**
     * Fixed once the constructor returns, so a program's sampler routing never changes afterwards.
     */
    @Unique
    private boolean flywheel$replayDepth;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void flywheel$replayDepthLayout(PackSamplers pack, ShaderResourceLayout layout, CallbackInfo ci) {
        // Only packs that declare the replay uniforms get their depth sampler rerouted.
        flywheel$replayDepth = layout.uniforms().containsKey("flw_oitFarLayer");
    }

    /**
     * Wraps each sampler registration so that a single key can be swapped without changing where
     * it is bound.
     */
    @WrapMethod(method = "addTextureSampler(Lnet/irisshaders/iris/gl/sampler/SamplerHolder$TextureBinding;ZZ[Ljava/lang/String;)Z")
    private boolean flywheel$workingOpaqueDepth(
            SamplerHolder.TextureBinding binding,
            boolean defaultSampler,
            boolean draw,
            String[] names,
            Operation<Boolean> original) {
        // `depthtex1` keeps its place, but while replaying it points at the replay's opaque depth
        // rather than Iris's copied depth.
        if (flywheel$replayDepth && binding.key().equals("depthtex1")) {
            // The supplier is read at bind time, so it falls back to Iris's own depth whenever no
            // replay is running or no opaque depth exists yet.
            SamplerHolder.TextureBinding replacement = new SamplerHolder.TextureBinding(
                    "flywheel/replay/opaqueDepth",
                    () -> ExperimentalReplayState.replaying && ExperimentalReplayState.opaqueDepth != null
                            ? ExperimentalReplayState.opaqueDepth
                            : binding.texture().get(),
                    binding.sampler(),
                    binding.nativeSampler());
            // Forced to true so the replacement counts as a draw sampler even when the pack
            // registered it otherwise.
            return original.call(replacement, defaultSampler, true, names);
        }
        return original.call(binding, defaultSampler, draw, names);
    }

    @Override
    public void flywheel$externalStorage(Set<String> names) {
        // Called again, this replaces the previous result, so only the latest set of names is
        // excluded. An empty set keeps every declaration.
        flywheel$packStorage = storageDeclarations.stream().filter(d -> !names.contains(d.name())).toList();
    }

    @ModifyExpressionValue(method = "getBufferBindings", at = @At(
            value = "FIELD",
            target = "Lnet/irisshaders/iris/samplers/ProgramResources;storageDeclarations:Ljava/util/List;"))
    private List<ShaderResourceLayout.Descriptor> flywheel$packStorage(List<ShaderResourceLayout.Descriptor> original) {
        // Only the field read inside getBufferBindings is redirected; other readers of
        // storageDeclarations still see every declaration.
        return flywheel$packStorage == null ? original : flywheel$packStorage;
    }

    /**
     * Added at the head of finish so the image is registered before the resource set is sealed.
     */
    @Inject(method = "finish", at = @At("HEAD"))
    private void flywheel$layerImage(CallbackInfo ci) {
        ((ProgramResources) (Object) this).addTextureImage(ExperimentalReplayState::layerNodes, InternalTextureFormat.R32UI, "flw_layerNode");
    }
}
