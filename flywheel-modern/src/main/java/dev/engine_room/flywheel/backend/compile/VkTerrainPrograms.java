/*
 * Builds the producer pipelines for translucent terrain through VkPrograms.pipeline, so they share
 * its cache and compiler. Four entry points cover GPU-driven or classic draws crossed with the
 * wavelet OIT or insert producers. Every variant is textured, culls back faces, tests depth as
 * GEQUAL without writing it, and uses 20 bytes of push constants. The GPU-driven ones also define
 * _FLW_GPU_TERRAIN and bind a second vertex buffer of region offsets.
 */
package dev.engine_room.flywheel.backend.compile;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import dev.engine_room.flywheel.backend.vk.shader.VkGraphicsPipeline;
import dev.engine_room.flywheel.lib.util.ResourceUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.ShaderDefines;
import net.minecraft.resources.Identifier;

/**
 * Producers of Sodium's translucent terrain (compact vertices, its ChunkData and push constants):
 * classic draws push each region's offset, GPU-driven ones read it per instance.
 */
public final class VkTerrainPrograms {
	private static final Identifier TERRAIN = ResourceUtil.rl("internal/vk/terrain");
	/**
	 * Compact vertex of 16 bytes at binding 0: packed unsigned 16-bit position and flags,
	 * normalized colour bytes, and 16-bit texture coordinates.
	 */
	private static final VertexFormat VERTICES = VertexFormat.builder(0).addAttribute("a_PosXY", GpuFormat.RG16_UINT)
			.addAttribute("a_PosZFlags", GpuFormat.RG16_UINT).addAttribute("a_Color", GpuFormat.RGBA8_UNORM)
			.addAttribute("a_TexCoord", GpuFormat.RG16_UINT).build();
	/**
	 * One vec4 per region at binding 1, bound only for GPU-driven draws.
	 */
	private static final VertexFormat REGIONS = VertexFormat.builder(1).addAttribute("a_RegionOffset", GpuFormat.RGBA32_FLOAT).build();
	private static final List<BindGroupLayout> LAYOUTS = List.of(BindGroupLayouts.PROJECTION, BindGroupLayout.builder()
			.withUniform("ChunkData", UniformType.UNIFORM_BUFFER)
			.withUniform("Sampler0", UniformType.COMBINED_IMAGE_SAMPLER)
			.withUniform("Sampler2", UniformType.COMBINED_IMAGE_SAMPLER)
			.build());
	/**
	 * Depth test only, never depth writes.
	 */
	private static final DepthStencilState DEPTH = new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false);

	private final VkPrograms programs;

	VkTerrainPrograms(VkPrograms programs) {
		this.programs = programs;
	}

	public VkGraphicsPipeline translucentProducerPipeline(OitMode mode, boolean folded) {
		// Terrain always asks for the non-additive wavelet variant.
		return pipeline(true, NativeOitProducers.Variant.wavelet(mode, false), folded);
	}

	public VkGraphicsPipeline classicTranslucentProducerPipeline(OitMode mode, boolean folded) {
		return pipeline(false, NativeOitProducers.Variant.wavelet(mode, false), folded);
	}

	public VkGraphicsPipeline translucentMlabPipeline(OitInsertMode insert) {
		// Insert producers are never folded.
		return pipeline(true, NativeOitProducers.Variant.insert(insert), false);
	}

	public VkGraphicsPipeline classicTranslucentMlabPipeline(OitInsertMode insert) {
		return pipeline(false, NativeOitProducers.Variant.insert(insert), false);
	}

	private VkGraphicsPipeline pipeline(boolean gpu, NativeOitProducers.Variant variant, boolean folded) {
		var defines = new ShaderDefines(Map.of(), gpu ? Set.of("_FLW_TEXTURED", "_FLW_GPU_TERRAIN") : Set.of("_FLW_TEXTURED"));
		// Begins with the terrain id, so it cannot equal an Uber key, which begins with a material
		// or an insert mode. gpu is part of the key because the defines and vertex buffers differ.
		var key = List.of(TERRAIN, gpu, variant, folded);
		// Both branches differ only in whether the REGIONS buffer is passed as a second vertex
		// format.
		return gpu ? programs.pipeline(key, TERRAIN, variant, folded, defines, LAYOUTS, DEPTH, true, 20, VERTICES, REGIONS)
				: programs.pipeline(key, TERRAIN, variant, folded, defines, LAYOUTS, DEPTH, true, 20, VERTICES);
	}
}
