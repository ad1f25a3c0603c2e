// Stand-in for Sodium's mixin into the game's LevelRenderer: Sodium meshes the level in place of the game's section dispatcher, and each frame's chunk sections are Sodium's.
package net.caffeinemc.mods.sodium.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.List;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.state.OptionsRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;

import org.joml.Matrix4fc;
import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.*;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
abstract class LevelRendererMixin {
	@Shadow
	@Final
	private OptionsRenderState optionsRenderState;
	@Unique
	private SodiumWorldRenderer sodium$renderer;

	@Inject(method = "<init>", at = @At("RETURN"))
	private void sodium$create(CallbackInfo ci) {
		sodium$renderer = new SodiumWorldRenderer();
	}

	/** The game's dispatcher only frees its sections. */
	@WrapOperation(method = "setLevel", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/chunk/SectionRenderDispatcher;rebuildAll(Lnet/minecraft/client/multiplayer/ClientLevel;Lnet/minecraft/client/renderer/texture/TextureAtlas;)V"))
	private void sodium$meshLevel(SectionRenderDispatcher dispatcher, ClientLevel level, TextureAtlas atlas, Operation<Void> original) {
		original.call(dispatcher, null, atlas);
		sodium$renderer.setLevel(level, atlas);
	}

	@WrapOperation(method = "renderLevel", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/chunk/SectionRenderDispatcher;prepare(Ljava/util/List;Lorg/joml/Vector3dc;Lorg/joml/Matrix4fc;Lcom/mojang/renderpearl/api/textures/GpuTextureView;)Lnet/minecraft/client/renderer/chunk/ChunkSectionsToRender;"))
	private ChunkSectionsToRender sodium$prepare(SectionRenderDispatcher dispatcher, List<?> visible, Vector3dc camera, Matrix4fc viewRotation,
			GpuTextureView lightmap, Operation<ChunkSectionsToRender> original) {
		return sodium$renderer.prepare(camera, viewRotation, lightmap, optionsRenderState.renderDistance);
	}

	@Inject(method = "close", at = @At("RETURN"))
	private void sodium$close(CallbackInfo ci) {
		sodium$renderer.close();
	}
}
