package dev.engine_room.flywheel.impl.mixin;

import dev.engine_room.flywheel.impl.FlwImplXplat;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells the loader's listeners that the level renderer reloaded when it gets a level or leaves one.
 */
@Mixin(LevelRenderer.class)
abstract class LevelRendererReloadMixin {
	/**
	 * Injected at RETURN, so listeners are told only after setLevel has completed and the renderer
	 * already holds the level passed in.
	 */
	@Inject(method = "setLevel", at = @At("RETURN"))
	private void flywheel$reloadLevelRenderer(ClientLevel level, CallbackInfo ci) {
		FlwImplXplat.INSTANCE.dispatchReloadLevelRendererEvent(level);
	}
}
