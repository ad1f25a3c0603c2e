// Stand-in for Voxy's client hook: builds the engine when the game sets its level and stops Voxy with the game.
package me.cortex.voxy.mixin;

import me.cortex.voxy.commonImpl.VoxyInstance;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
abstract class MinecraftMixin {
	@Inject(method = "setLevel", at = @At("RETURN"))
	private void voxy$setLevel(ClientLevel level, CallbackInfo ci) {
		VoxyInstance.INSTANCE.setLevel(level);
	}

	@Inject(method = "stopModern", at = @At("HEAD"))
	private void voxy$stop(CallbackInfo ci) {
		VoxyInstance.INSTANCE.shutdown();
	}
}
