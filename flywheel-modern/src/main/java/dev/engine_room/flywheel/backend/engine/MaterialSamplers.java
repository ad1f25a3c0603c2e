package dev.engine_room.flywheel.backend.engine;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

import dev.engine_room.flywheel.api.material.Material;

/**
 * The sampler a material's texture is read with: repeating, nearest, with mipmaps when asked.
 */
public final class MaterialSamplers {
	private MaterialSamplers() {
	}

	public static GpuSampler get(Material material) {
		// Only the mipmap flag comes from the material. Every material gets the same nearest,
		// repeating sampler.
		return RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST, material.mipmap());
	}
}
