/*
 * Hooks the shader host's program binding, composite passes, shader creation and shader-pack
 * reload lifecycle, and forwards each event to OptifineReplayBridge, OptifineIntegration or
 * DeferredReplayCompilation. Composite rendering runs inside a bridge scope that is always closed
 * and is marked completed only after a normal return. Each shader creation runs inside a
 * compilation scope, and while that scope is open the submitted source may be rewritten and the
 * returned shader id captured. Pack loading is bracketed by reloadStarted at entry and
 * reloadFinished at normal return.
 */
package dev.engine_room.flywheel.backend.mixin.mod.optifine;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.engine_room.flywheel.backend.engine.shaderpack.DeferredReplayCompilation;
import dev.engine_room.flywheel.backend.engine.shaderpack.OptifineIntegration;
import dev.engine_room.flywheel.backend.engine.shaderpack.OptifineReplayBridge;

import net.optifine.shaders.IShaderPack;
import net.optifine.shaders.Program;
import net.optifine.shaders.Shaders;

import org.lwjgl.opengl.GL20;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(value = Shaders.class, remap = false)
public abstract class ShaderHostMixin {
    /**
     * Fires at RETURN, so the bridge sees the program only after the host has finished switching
     * to it.
     */
    @Inject(method = "useProgram", at = @At("RETURN"), require = 1)
    private static void flw$captureEnabled(Program program, CallbackInfo ci) {
        OptifineReplayBridge.bindProgram(program);
    }

    @WrapMethod(method = "renderComposites")
    private static void flw$materialComposites(Program[] programs, boolean renderAll, Operation<Void> original) {
        var scope = OptifineReplayBridge.composites(programs, renderAll);
        // A null scope means the composites run exactly as the original would, with no completion
        // signal.
        if (scope == null) {
            original.call(programs, renderAll);
            return;
        }

        // try-with-resources closes the scope even if the original throws, but completed() is
        // reached only on a normal return, so an aborted pass is never reported as completed.
        try (scope) {
            original.call(programs, renderAll);
            scope.completed();
        }
    }

    /**
     * beforeProgram runs ahead of each useProgram call made by renderComposites, and the RETURN
     * hook on useProgram still fires afterwards.
     */
    @WrapOperation(
            method = "renderComposites",
            at = @At(value = "INVOKE", target = "Lnet/optifine/shaders/Shaders;useProgram(Lnet/optifine/shaders/Program;)V"),
            require = 1
    )
    private static void flw$beforeMaterialProgram(Program program, Operation<Void> original) {
        OptifineReplayBridge.beforeProgram(program);
        original.call(program);
    }

    @Inject(method = "renderFinal", at = @At("HEAD"), require = 1)
    private static void flw$restoreMaterialInputs(CallbackInfo ci) {
        // Runs at the head of renderFinal, before the final pass binds anything.
        OptifineReplayBridge.beforeFinal();
    }

    @Inject(method = "drawCompositeQuad", at = @At("HEAD"), cancellable = true, require = 1)
    private static void flw$layerDraw(CallbackInfo ci) {
        // When graphics() is true the composite quad draw is skipped entirely.
        if (OptifineReplayBridge.graphics()) {
            ci.cancel();
        }
    }

    /**
     * The scope is opened with the program being compiled and closed after the original returns or
     * throws, so the source rewrite and the capture hook below both run while it is open.
     */
    @WrapMethod(method = {"createVertShader", "createFragShader", "createGeomShader"})
    private static int flw$compileScope(Program program, String name, Operation<Integer> original) {
        try (var scope = OptifineIntegration.enterCompilation(program)) {
            return original.call(program, name);
        }
    }

    /**
     * require = 3 demands at least three matching glShaderSourceARB calls across the three creator
     * methods.
     */
    @ModifyArgs(
            method = {"createVertShader", "createFragShader", "createGeomShader"},
            at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/ARBShaderObjects;glShaderSourceARB(ILjava/lang/CharSequence;)V"),
            require = 3
    )
    private static void flw$materialReplay(Args args) {
        // Without an active deferred replay compilation the source reaches the driver unchanged.
        if (!DeferredReplayCompilation.active()) {
            return;
        }

        int shader = args.get(0);
        String source = args.<CharSequence>get(1).toString();
        // The shader type is read back from GL so that transform knows which stage it is
        // rewriting, and the result replaces the source argument in place.
        args.set(1, DeferredReplayCompilation.transform(source, GL20.glGetShaderi(shader, GL20.GL_SHADER_TYPE)));
    }

    @Inject(method = "loadShaderPack", at = @At("HEAD"), require = 1)
    private static void flw$reloadStarted(CallbackInfo ci) {
        // A load that throws never reaches the RETURN hook, so reloadStarted can occur without a
        // matching reloadFinished.
        OptifineIntegration.reloadStarted();
    }

    @Inject(method = "uninit", at = @At("HEAD"), require = 1)
    private static void flw$programsInvalidated(CallbackInfo ci) {
        OptifineIntegration.programsInvalidated();
    }

    @Inject(method = "resourcesReloaded", at = @At("RETURN"), require = 1)
    private static void flw$aliasesReloaded(CallbackInfo ci) {
        OptifineIntegration.aliasesReloaded();
    }

    @ModifyReturnValue(method = "getShaderPack(Ljava/lang/String;)Lnet/optifine/shaders/IShaderPack;", at = @At("RETURN"), require = 1)
    private static IShaderPack flw$patch(IShaderPack pack) {
        // The caller receives whatever patch returns in place of the pack the host looked up.
        return OptifineIntegration.patch(pack);
    }

    @Inject(method = "loadShaderPack", at = @At("RETURN"), require = 1)
    private static void flw$reloadFinished(CallbackInfo ci) {
        OptifineIntegration.reloadFinished();
    }

    @Inject(method = {"createVertShader", "createFragShader", "createGeomShader"}, at = @At("RETURN"), require = 3)
    private static void flw$capture(Program program, String name, CallbackInfoReturnable<Integer> cir) {
        // getReturnValueI reads the new shader id as a primitive int without boxing.
        OptifineIntegration.capture(program, cir.getReturnValueI());
    }

    @Inject(method = "updateAlphaBlend", at = @At("HEAD"), cancellable = true, require = 1)
    private static void flw$guestBlend(Program lastProgram, Program nextProgram, CallbackInfo ci) {
        // While uploadingGuest is set, the host's alpha-blend update between two programs is
        // suppressed.
        if (OptifineIntegration.uploadingGuest) {
            ci.cancel();
        }
    }
}
