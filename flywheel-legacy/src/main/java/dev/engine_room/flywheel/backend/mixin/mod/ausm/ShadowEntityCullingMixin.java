/*
 * Answers AUSM's shadow-map check for a block entity with false when the world supports
 * visualization and the block entity has asked to skip its vanilla render. In every other case
 * AUSM's own test runs unchanged.
 */
package dev.engine_room.flywheel.backend.mixin.mod.ausm;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import dev.engine_room.flywheel.impl.extension.TileEntityExtension;

import net.minecraft.client.renderer.culling.ICamera;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Removes visualized block entities from AUSM's shadow pass.
 */
@Pseudo
@Mixin(targets = "com.luna.ausm.impl.pipeline.PipelineShadowEntityCulling", remap = false)
public abstract class ShadowEntityCullingMixin {
    @Inject(
            method = "shouldRenderBlockEntityInShadowMap",
            at = @At("HEAD"),
            cancellable = true,
            require = 1
    )
    private void flw$skipVisualized(World world, TileEntity tileEntity, BlockPos pos, ICamera culling,
                                    double shadowCameraX, double shadowCameraY, double shadowCameraZ,
                                    double distanceSquared,
                                    CallbackInfoReturnable<Boolean> cir) {
        // The world check comes first, so the flag is only read for worlds that support
        // visualization.
        if (VisualizationManager.supportsVisualization(world)) {
            // The cast relies on every TileEntity implementing TileEntityExtension.
            if (((TileEntityExtension) tileEntity).flw$skipVanillaRender()) {
                // Returning false leaves the block entity out of the shadow map.
                cir.setReturnValue(false);
            }
        }
    }
}
