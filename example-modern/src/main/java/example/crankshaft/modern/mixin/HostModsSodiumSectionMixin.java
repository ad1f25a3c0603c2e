/*
 * Counts each group that the game, or CrankShaft's replay, asks a SodiumChunkSection to render,
 * adding one to HostModsReporter.SODIUM at the group's ordinal. These are the array's leading
 * slots, ahead of the ones the drawChunkLayer mixin writes.
 */
package example.crankshaft.modern.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import example.crankshaft.modern.HostModsReporter;

import net.caffeinemc.mods.sodium.client.util.SodiumChunkSection;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** M7: each group the game (or CrankShaft's replay) asks Sodium's sections to draw. */
@Mixin(SodiumChunkSection.class)
abstract class HostModsSodiumSectionMixin {
	/**
	 * At HEAD, a request is counted whether or not the section then draws anything.
	 */
	@Inject(method = "renderGroup", at = @At("HEAD"))
	private void example$asked(CallbackInfo ci, @Local(argsOnly = true) ChunkSectionLayerGroup group) {
		// The bare ordinal is the index, so ordinal 0 goes to slot 0 and ordinal 1 to slot 1.
		HostModsReporter.SODIUM[group.ordinal()]++;
	}
}
