// Stand-in for Distant Horizons' hook in the game's GameRenderer: takes note of the frame's projection as the game hands it to RenderSystem.
package com.seibel.distanthorizons.mixin;

import com.seibel.distanthorizons.core.render.LodRenderer;

import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(GameRenderer.class)
abstract class GameRendererMixin {
	@ModifyArg(method = "render", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;setProjectionMatrix(Lorg/joml/Matrix4fc;)V"))
	private Matrix4fc distanthorizons$noteProjection(Matrix4fc projection) {
		LodRenderer.INSTANCE.setMcProjection(projection);
		return projection;
	}
}
