package dev.engine_room.flywheel.backend.mixin.mod.nothirium;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.engine_room.flywheel.backend.engine.shaderpack.NothiriumTerrain;

import meldexun.nothirium.opengl.DynamicVBO;
import net.minecraft.util.BlockRenderLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands Nothirium's translucent chunk draws to the open {@link NothiriumTerrain} scope instead of
 * drawing them, while the guest replays that terrain; outside a scope every draw runs as before.
 */
@Pseudo
@Mixin(targets = "meldexun.nothirium.mc.renderer.chunk.ChunkRendererGL20", remap = false)
public abstract class NativeTerrainCaptureMixin {
	/**
	 * With remap off, every shadowed name must match the target's field exactly, or applying the
	 * mixin fails.
	 */
	@Shadow
	public DynamicVBO vbo;

	@Shadow
	public int stride;

	@Shadow
	public DynamicVBO.VBOPart[] parts;

	@Shadow
	public int[] x;

	@Shadow
	public int[] y;

	@Shadow
	public int[] z;

	/**
	 * Tells the scope which layer the draws below belong to; only a translucent layer the guest
	 * owns is captured.
	 */
	@Inject(method = "renderChunks", at = @At("HEAD"), require = 1)
	private void flw$layer(BlockRenderLayer layer, CallbackInfo ci) {
		// Set at the head of each call, so every draw captured below is filed under this call's
		// layer.
		NothiriumTerrain.layer(layer);
	}

	/**
	 * One chunk range per draw; range is the loop index into the renderer's per-range arrays.
	 */
	@WrapOperation(
			method = "renderChunks",
			at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL11;glDrawArrays(III)V"),
			require = 1
	)
	private void flw$capture(int mode, int first, int count, Operation<Void> op, @Local int range) {
		// A captured draw is not issued here. The scope keeps it with the range's VBO part,
		// buffer, stride and coordinates instead.
		if (NothiriumTerrain.capturing()) {
			// range indexes parts, x, y and z alike, so these arrays must stay parallel.
			NothiriumTerrain.capture(parts[range], mode, first, count, vbo.vbo, stride, x[range], y[range], z[range]);
		} else {
			op.call(mode, first, count);
		}
	}
}
