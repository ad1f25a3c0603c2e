// Stand-in for Iris's SamplerHolder: where a program's samplers are bound to textures by GLSL name.
package net.irisshaders.iris.gl.sampler;

import com.mojang.renderpearl.api.textures.*;

import java.util.function.Supplier;

public interface SamplerHolder {
	/** Binds the sampler of that GLSL name (if the program has it) to the binding's texture, read at each draw. */
	void addDrawTextureSampler(TextureBinding binding, boolean defaultSampler, String name);

	/** No more samplers are added. */
	void finish();

	/**
	 * A texture and how it is sampled, suppliers read at each draw; key names it in the pack's
	 * sampler layout. The native sampler, when given and not null, wins over the GlSampler kind.
	 */
	record TextureBinding(String key, Supplier<GpuTextureView> texture, Supplier<GlSampler> sampler, Supplier<GpuSampler> nativeSampler) {
		public TextureBinding(String key, Supplier<GpuTextureView> texture, Supplier<GlSampler> sampler) {
			this(key, texture, sampler, () -> null);
		}
	}
}
