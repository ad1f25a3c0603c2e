/*
 * Makes the VBO part class implement NativeTerrainBuffer, so Flywheel code can ask a part whether
 * it is still valid through the interface instead of through the target type.
 */
package dev.engine_room.flywheel.backend.mixin.mod.nothirium;

import dev.engine_room.flywheel.backend.engine.shaderpack.NativeTerrainBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;

@Pseudo
@Mixin(targets = "meldexun.nothirium.opengl.DynamicVBO$VBOPart", remap = false)
public abstract class NativeTerrainPartMixin implements NativeTerrainBuffer {
    @Shadow
    public abstract boolean isValid();

    @Override
    public boolean flywheel$isValid() {
        // Delegates straight to the shadowed isValid.
        return isValid();
    }
}
