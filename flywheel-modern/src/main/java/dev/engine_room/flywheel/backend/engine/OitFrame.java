package dev.engine_room.flywheel.backend.engine;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.engine_room.flywheel.backend.NoiseTextures;

import net.minecraft.client.Minecraft;

/**
 * The frame's resources OIT replays bind: blue noise for dithering, the lightmap, and the
 * samplers of OIT targets (nearest, clamped), noise (nearest, repeating) and the lightmap (nearest,
 * clamped).
 */
public record OitFrame(GpuTextureView blueNoiseView, GpuTextureView lightmapView, GpuSampler oitSampler, GpuSampler noiseSampler, GpuSampler lightmapSampler) {
	/**
	 * Reads the lightmap view and noise texture at call time, so the record holds that moment's
	 * views.
	 */
	public static OitFrame capture() {
		var samplers = RenderSystem.getSamplerCache();
		// The OIT and lightmap samplers are the same clamped nearest lookup. Noise repeats, so it
		// tiles over any target size.
		return new OitFrame(NoiseTextures.BLUE_NOISE.getTextureView(), Minecraft.getInstance().gameRenderer.lightmap(),
				samplers.getClampToEdge(FilterMode.NEAREST), samplers.getRepeat(FilterMode.NEAREST), samplers.getClampToEdge(FilterMode.NEAREST));
	}
}
