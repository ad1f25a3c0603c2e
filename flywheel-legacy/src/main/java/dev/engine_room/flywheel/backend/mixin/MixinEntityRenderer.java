package dev.engine_room.flywheel.backend.mixin;

import dev.engine_room.flywheel.backend.engine.shaderpack.GuestRenderPass;

import net.minecraft.client.renderer.EntityRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands each frame's partial tick to the guest render passes before the world is drawn. Applied
 * after other mods' EntityRenderer mixins (priority), so that MixinCompatibilityPlugin sees the
 * code they merged.
 */
@Mixin(value = EntityRenderer.class, priority = 2000)
public abstract class MixinEntityRenderer {
	/**
	 * renderWorld: the partial tick of the frame, set before any pass reads the camera.
	 */
	@Inject(method = "func_78471_a", at = @At("HEAD"), require = 1)
	private void flw$partialTicks(float partialTicks, long finishTimeNano, CallbackInfo ci) {
		// Set at the head of every call, so anything reading it during this frame sees this
		// frame's value and not the last one.
		GuestRenderPass.setRenderPartialTicks(partialTicks);
	}
}
