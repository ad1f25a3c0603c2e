/*
 * Wraps the glTextureParameteri calls in bind so a texture's base and max mip level are sent only
 * when they differ from the value last sent for that texture. That value is kept on the texture
 * through GlTextureLevelState, and any other parameter passes straight through.
 */
package dev.engine_room.flywheel.impl.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.backend.opengl.GlTextureView;

import dev.engine_room.flywheel.backend.gl.GlTextureLevelState;

import org.lwjgl.opengl.GL12C;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Skips setting a texture's base or max mip level to the value it already has.
 */
@Mixin(GlTextureView.class)
abstract class GlTextureViewMixin {
	@WrapOperation(method = "bind", at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL45C;glTextureParameteri(III)V"))
	private void flywheel$skipUnchangedLevel(int texture, int name, int value, Operation<Void> original) {
		var state = (GlTextureLevelState) ((GlTextureView) (Object) this).texture();
		if (name == GL12C.GL_TEXTURE_BASE_LEVEL) {
			// Example: bind sets base 0 twice in a row; the second call returns here and issues no
			// GL call.
			if (state.flywheel$lastBase() == value) {
				return;
			}
			state.flywheel$lastBase(value);
		} else if (name == GL12C.GL_TEXTURE_MAX_LEVEL) {
			if (state.flywheel$lastMax() == value) {
				return;
			}
			state.flywheel$lastMax(value);
		}
		original.call(texture, name, value);
	}
}
