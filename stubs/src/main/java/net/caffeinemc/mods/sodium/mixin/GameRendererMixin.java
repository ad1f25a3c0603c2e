// Stand-in for Sodium's mixin into the game's GameRenderer: the fog each frame sets is the fog Sodium's terrain is drawn with.
package net.caffeinemc.mods.sodium.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.util.FogParameters;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Vector4fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(GameRenderer.class)
abstract class GameRendererMixin {
	@WrapOperation(method = "render", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;setShaderFog(Lorg/joml/Vector4fc;FF)V"))
	private void sodium$captureFog(Vector4fc color, float start, float end, Operation<Void> original) {
		original.call(color, start, end);
		var renderer = SodiumWorldRenderer.instanceNullable();
		if (renderer != null) {
			renderer.setFogParameters(new FogParameters(color.x(), color.y(), color.z(), color.w(), start, end));
		}
	}
}
