// Stand-in for modern Minecraft's BindGroupLayouts: the uniform groups the game's pipelines bind, by name.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.UniformType;

public final class BindGroupLayouts {
	/** {@code Projection {mat4 ProjMat}}. */
	public static final BindGroupLayout PROJECTION = BindGroupLayout.builder().withUniform("Projection", UniformType.UNIFORM_BUFFER).build();
	/** The frame's {@code TerrainUniform {mat4 ModelViewMat}} and each section's {@code ChunkSection {vec4 SectionOffset}}. */
	public static final BindGroupLayout TERRAIN = BindGroupLayout.builder()
			.withUniform("TerrainUniform", UniformType.UNIFORM_BUFFER)
			.withUniform("ChunkSection", UniformType.UNIFORM_BUFFER).build();
	/** Per draw: {@code DynamicTransforms {mat4 ModelViewMat; vec4 ColorModulator}}. */
	public static final BindGroupLayout DYNAMIC_TRANSFORMS = BindGroupLayout.builder().withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER).build();
	/** The block atlas (Sampler0) and the lightmap (Sampler2). */
	public static final BindGroupLayout TEXTURES = samplers("Sampler0", "Sampler2");
	/** What Improved Transparency's later stages read: the depth bounds. */
	public static final BindGroupLayout OIT_DEPTH_BOUNDS = samplers("DepthBoundsSampler");
	/** What the accumulate stage and the composite read besides: the transmittance bins. */
	public static final BindGroupLayout OIT_TRANSMITTANCE = samplers("TransmittanceSampler0");

	private BindGroupLayouts() {
	}

	public static BindGroupLayout samplers(String... names) {
		var builder = BindGroupLayout.builder();
		for (String name : names) {
			builder.withUniform(name, UniformType.COMBINED_IMAGE_SAMPLER);
		}
		return builder.build();
	}
}
