/*
 * Counts in NativeOitReporter.count[1] each render pass given to LevelRenderPassScope.suspend that
 * carries a descriptor stored by the encoder hook. Passes whose descriptor is null are not
 * counted.
 */
package example.crankshaft.modern.mixin;

import com.mojang.renderpearl.api.commands.RenderPass;

import dev.engine_room.flywheel.impl.event.LevelRenderPassScope;
import dev.engine_room.flywheel.impl.event.RenderPassDescriptorAccess;

import example.crankshaft.modern.NativeOitReporter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Counts the solid passes suspended with the descriptor the encoder hook stored. */
@Mixin(LevelRenderPassScope.class)
abstract class OitHooksMixin {
	/**
	 * The handler is static because suspend is static; CallbackInfoReturnable with a wildcard fits
	 * the method's return without naming its type.
	 */
	@Inject(method = "suspend", at = @At("HEAD"))
	private static void example$suspend(RenderPass pass, CallbackInfoReturnable<?> cir) {
		// The cast relies on each RenderPass also being a RenderPassDescriptorAccess at run time;
		// a null descriptor means no descriptor was stored.
		if (((RenderPassDescriptorAccess) pass).flywheel$descriptor() != null) {
			NativeOitReporter.count[1]++;
		}
	}
}
