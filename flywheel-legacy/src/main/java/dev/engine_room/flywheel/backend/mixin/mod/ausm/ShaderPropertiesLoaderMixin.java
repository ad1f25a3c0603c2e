/*
 * Hooks AUSM's properties load at both ends. At the head the pack argument is swapped for its
 * forProperties view. At the return the same parameter slot is read back, so the return hook sees
 * the swapped pack. When that view is an AusmShaderPack, its plan is stored on the loaded
 * ShaderProperties through the AusmContractShaderProperties interface that ShaderPropertiesMixin
 * adds.
 */
package dev.engine_room.flywheel.backend.mixin.mod.ausm;

import com.luna.ausm.impl.pipeline.pack.ShaderPack;
import com.luna.ausm.impl.pipeline.pack.ShaderProperties;

import dev.engine_room.flywheel.backend.engine.shaderpack.AusmContractShaderProperties;
import dev.engine_room.flywheel.backend.engine.shaderpack.AusmShaderPack;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Loads the properties through the patched pack and attaches its patch plan to the result.
 */
@Pseudo
@Mixin(targets = "com.luna.ausm.impl.pipeline.pack.ShaderPropertiesAccessors", remap = false)
public abstract class ShaderPropertiesLoaderMixin {
    /**
     * Replaces the incoming pack with its properties view.
     */
    @ModifyVariable(
            method = "load(Lcom/luna/ausm/impl/pipeline/pack/ShaderPack;Ljava/util/Map;)" +
                    "Lcom/luna/ausm/impl/pipeline/pack/ShaderProperties;",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0,
            require = 1
    )
    private static ShaderPack flw$patchResources(ShaderPack pack) {
        return AusmShaderPack.forProperties(pack);
    }

    /**
     * Stores the patched pack's plan on the loaded properties.
     */
    @Inject(
            method = "load(Lcom/luna/ausm/impl/pipeline/pack/ShaderPack;Ljava/util/Map;)" +
                    "Lcom/luna/ausm/impl/pipeline/pack/ShaderProperties;",
            at = @At("RETURN"),
            require = 1
    )
    private static void flw$ownPlan(
            ShaderPack pack, Map<String, String> options, CallbackInfoReturnable<ShaderProperties> cir
    ) {
        // Plain packs store nothing, which leaves the plan field on the properties at null.
        if (pack instanceof AusmShaderPack patched) {
            // Runs once the properties are built, so the plan is attached to the exact instance
            // the load returns.
            AusmContractShaderProperties.of(cir.getReturnValue()).flywheel$patches(patched.plan());
        }
    }
}
