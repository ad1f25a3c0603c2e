/*
 * Counts each call that reaches Sodium's SodiumWorldRenderer.drawChunkLayer, per chunk section
 * layer group, by adding to HostModsReporter.SODIUM from the method's head. The section mixin
 * fills the array's leading slots, so the reporter can set asked groups against drawn ones.
 */
package example.crankshaft.modern.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import example.crankshaft.modern.HostModsReporter;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** M7: each group that reaches Sodium's own drawChunkLayer (not skipped as drawn by the engine). */
@Mixin(SodiumWorldRenderer.class)
abstract class HostModsSodiumRendererMixin {
	/**
	 * At HEAD, every entry is counted, even a call that later returns early without drawing.
	 */
	@Inject(method = "drawChunkLayer", at = @At("HEAD"))
	private void example$drawn(CallbackInfo ci, @Local(argsOnly = true) ChunkSectionLayerGroup group) {
		// The offset of 2 places these counts after the renderGroup slots: ordinal 0 lands in slot
		// 2 and ordinal 1 in slot 3.
		HostModsReporter.SODIUM[2 + group.ordinal()]++;
	}
}
