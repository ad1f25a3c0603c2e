/*
 * Adds a plan field to AUSM's ShaderProperties, with a getter and a setter of the same name; the
 * properties loader hook fills it on load.
 */
package dev.engine_room.flywheel.backend.mixin.mod.ausm;

import dev.engine_room.flywheel.backend.engine.shaderpack.AusmContractShaderProperties;
import dev.engine_room.flywheel.backend.engine.shaderpack.ContractPatches;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;

/**
 * Holds the patch plan a properties instance was loaded with.
 */
@Pseudo
@Mixin(targets = "com.luna.ausm.impl.pipeline.pack.ShaderProperties", remap = false)
public abstract class ShaderPropertiesMixin implements AusmContractShaderProperties {
    /**
     * Unique keeps the name from clashing with members of the target; the field stays null until a
     * patched pack's load sets it.
     */
    @Unique
    private ContractPatches.Plan flywheel$patches;

    @Override
    public ContractPatches.Plan flywheel$patches() {
        return flywheel$patches;
    }

    @Override
    public void flywheel$patches(ContractPatches.Plan patches) {
        flywheel$patches = patches;
    }
}
