package dev.engine_room.flywheel.impl.mixin;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;

import dev.engine_room.flywheel.impl.event.RenderPassDescriptorAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Stores on each render pass the descriptor it was created with, for passes that are suspended and
 * resumed around the engine's draws.
 */
@Mixin(targets = "com.mojang.renderpearl.frontend.FrontendGpuDevice$Encoder")
abstract class FrontendCommandEncoderMixin {
	/**
	 * At RETURN the pass already exists. Every pass this encoder creates must implement
	 * RenderPassDescriptorAccess, or the cast throws ClassCastException.
	 */
	@Inject(method = "createRenderPass", at = @At("RETURN"))
	private void flywheel$storeDescriptor(RenderPassDescriptor descriptor, CallbackInfoReturnable<RenderPass> cir) {
		((RenderPassDescriptorAccess) cir.getReturnValue()).flywheel$descriptor(descriptor);
	}
}
