/*
 * Redirects creation of the game's OIT render passes while NativeOitRenderPassScope reports itself
 * active. The substitute pass comes from that scope, built from the original label and parameters.
 */
package dev.engine_room.flywheel.impl.mixin;

import com.mojang.renderpearl.api.commands.RenderPass;

import dev.engine_room.flywheel.impl.event.NativeOitRenderPassScope;

import java.util.function.Supplier;

import net.minecraft.client.renderer.oit.OitRenderPassProvider;
import net.minecraft.client.renderer.oit.OitStage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(OitRenderPassProvider.class)
abstract class OitRenderPassProviderMixin {
	/**
	 * While a native OIT scope is active, intercept OIT render pass creation to
	 * substitute a pass built on Flywheel's engine-owned attachments.
	 */
	@Inject(method = "createRenderPass", at = @At("HEAD"), cancellable = true)
	private static void flywheel$useEngineAttachments(
		OitStage stage,
		Supplier<String> label,
		OitRenderPassProvider.Parameters parameters,
		CallbackInfoReturnable<RenderPass> cir
	) {
		// Returning without a value lets the original createRenderPass run. Setting a return value
		// cancels it, and the stage argument is then not used at all.
		if (!NativeOitRenderPassScope.active()) {
			return;
		}
		cir.setReturnValue(NativeOitRenderPassScope.create(label, parameters));
	}
}
