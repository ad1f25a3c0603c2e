package example.crankshaft.modern.mixin;

import example.crankshaft.modern.Reports;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands the end of each frame (the device has run it) and the game's stop to the reporters. */
@Mixin(Minecraft.class)
abstract class MinecraftMixin {
	/**
	 * Injected at TAIL, so frame-end tasks run only after the whole frame has been run.
	 */
	@Inject(method = "runFrame", at = @At("TAIL"))
	private void example$frameEnd(CallbackInfo ci) {
		Reports.frameEnd();
	}

	/**
	 * Injected at HEAD, so stop tasks run before the game's own shutdown continues.
	 */
	@Inject(method = "stopModern", at = @At("HEAD"))
	private void example$stop(CallbackInfo ci) {
		Reports.stop();
	}
}
