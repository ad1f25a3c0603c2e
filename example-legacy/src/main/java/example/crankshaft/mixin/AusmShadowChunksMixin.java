/*
 * Counts, on a static field of AusmJobsReporter, every glDrawArrays call that vanilla's VBO chunk
 * list makes for the translucent layer while ausm is loaded and its shadow pass is active.
 */
package example.crankshaft.mixin;

import com.luna.ausm.impl.pipeline.PipelineContext;

import example.crankshaft.AusmJobsReporter;

import net.minecraft.client.renderer.VboRenderList;
import net.minecraft.util.BlockRenderLayer;
import net.minecraftforge.fml.common.Loader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Counts the translucent chunk draws vanilla's chunk list makes inside ausm's shadow pass. */
@Mixin(VboRenderList.class)
public abstract class AusmShadowChunksMixin {
	/**
	 * The hook runs before every glDrawArrays call in renderChunkLayer, so it counts each chunk
	 * draw, not each layer call.
	 */
	@Inject(method = "renderChunkLayer", at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL11;glDrawArrays(III)V"))
	private void example$countShadowTranslucent(BlockRenderLayer layer, CallbackInfo ci) {
		// Because && stops at the first false test, PipelineContext is only called once ausm is
		// known to be loaded.
		if (layer == BlockRenderLayer.TRANSLUCENT && Loader.isModLoaded("ausm") && PipelineContext.getInstance().isShadowPassActive()) {
			AusmJobsReporter.vanillaShadowTranslucentDraws++;
		}
	}
}
