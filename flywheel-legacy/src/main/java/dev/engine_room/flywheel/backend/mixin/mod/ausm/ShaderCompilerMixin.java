/*
 * Hooks AUSM's program compilation in three ways. The wrapper runs outside every other injection
 * on the method. It maps the pack to its compilation view, reads the patch plan when that view is
 * an AusmShaderPack, and holds a DeferredReplayCompilation scope open for the whole original call.
 * Inside that scope, the head variable hook maps the pack argument through forCompilation again,
 * and the head inject may end the call early for Distant Horizons passes.
 */
package dev.engine_room.flywheel.backend.mixin.mod.ausm;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.luna.ausm.api.pipeline.shader.RenderPass;
import com.luna.ausm.api.pipeline.shader.ShaderProgramSource;
import com.luna.ausm.impl.pipeline.pack.ShaderPack;
import com.luna.ausm.impl.pipeline.pack.ShaderPackDirectives;
import com.luna.ausm.impl.pipeline.pack.ShaderProperties;
import com.luna.ausm.impl.pipeline.shader.ShaderProgram;

import dev.engine_room.flywheel.backend.engine.shaderpack.AusmShaderPack;
import dev.engine_room.flywheel.backend.engine.shaderpack.DeferredReplayCompilation;

import net.minecraftforge.fml.common.Loader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Opens the deferred-replay compilation scope around every program AUSM compiles, with the
 * pack's patch plan when the pack is a patched one.
 */
@Pseudo
@Mixin(targets = "com.luna.ausm.impl.pipeline.shader.ShaderCompiler", remap = false)
public abstract class ShaderCompilerMixin {
    /**
     * The pack and name given to original.call are the ones the body sees, so the mapped pack
     * replaces the caller's pack for the rest of the compilation.
     */
    @WrapMethod(
            method = "compileSource(Lcom/luna/ausm/impl/pipeline/pack/ShaderPack;Lcom/luna/ausm/impl/pipeline/pack/ShaderProperties;" +
                    "Lcom/luna/ausm/api/pipeline/shader/ShaderProgramSource;Lcom/luna/ausm/api/pipeline/shader/RenderPass;" +
                    "Ljava/lang/String;Lcom/luna/ausm/impl/pipeline/pack/ShaderPackDirectives;)" +
                    "Lcom/luna/ausm/impl/pipeline/shader/ShaderProgram;"
    )
    private static ShaderProgram flw$replayScope(
            ShaderPack pack, ShaderProperties properties, ShaderProgramSource source, RenderPass pass,
            String name, ShaderPackDirectives directives, Operation<ShaderProgram> original
    ) {
        pack = AusmShaderPack.forCompilation(pack);
        // Only a patched pack carries a plan; any other pack opens the scope with a null plan.
        var plan = pack instanceof AusmShaderPack patched ? patched.plan() : null;
        // Try-with-resources closes the scope on a normal return and also when the compile throws,
        // so a failed program does not leave the scope open for the next one.
        try (var ignored = DeferredReplayCompilation.enter(plan, name)) {
            return original.call(pack, properties, source, pass, name, directives);
        }
    }

    /**
     * Replaces the incoming pack with its compilation view.
     */
    @ModifyVariable(
            method = "compileSource(Lcom/luna/ausm/impl/pipeline/pack/ShaderPack;Lcom/luna/ausm/impl/pipeline/pack/ShaderProperties;" +
                    "Lcom/luna/ausm/api/pipeline/shader/ShaderProgramSource;Lcom/luna/ausm/api/pipeline/shader/RenderPass;" +
                    "Ljava/lang/String;Lcom/luna/ausm/impl/pipeline/pack/ShaderPackDirectives;)" +
                    "Lcom/luna/ausm/impl/pipeline/shader/ShaderProgram;",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0,
            require = 1
    )
    private static ShaderPack flw$patchResources(ShaderPack pack) {
        // Runs at the head of the original body, so it receives the pack that the wrapper already
        // passed through forCompilation.
        return AusmShaderPack.forCompilation(pack);
    }

    /**
     * Skips the Distant Horizons passes when that mod is not loaded, returning no program.
     */
    @Inject(
            method = "compileSource(Lcom/luna/ausm/impl/pipeline/pack/ShaderPack;Lcom/luna/ausm/impl/pipeline/pack/ShaderProperties;" +
                    "Lcom/luna/ausm/api/pipeline/shader/ShaderProgramSource;Lcom/luna/ausm/api/pipeline/shader/RenderPass;" +
                    "Ljava/lang/String;Lcom/luna/ausm/impl/pipeline/pack/ShaderPackDirectives;)" +
                    "Lcom/luna/ausm/impl/pipeline/shader/ShaderProgram;",
            at = @At("HEAD"),
            cancellable = true,
            require = 1
    )
    private static void flw$skipAbsentDh(
            ShaderPack pack, ShaderProperties properties, ShaderProgramSource source, RenderPass pass,
            String name, ShaderPackDirectives directives, CallbackInfoReturnable<ShaderProgram> cir
    ) {
        // Only the two Distant Horizons passes are checked; every other pass compiles as usual
        // whether or not that mod is present.
        if ((pass == RenderPass.DH_TERRAIN || pass == RenderPass.DH_WATER)
                && !Loader.isModLoaded("distanthorizons")) {
            // A null program is returned without running the body, and the wrapper's scope is
            // still closed on the way out.
            cir.setReturnValue(null);
        }
    }
}
