// Stand-in for modern Minecraft's RenderPipelines: every pipeline the game draws with (shaders in assets/minecraft/shaders/core), including Improved Transparency's producers and utilities.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.resources.Identifier;

public final class RenderPipelines {
	private static final List<RenderPipeline> ALL = new ArrayList<>();

	/** Block and feature vertices: position, colour, atlas uv, lightmap uv; 32 bytes. */
	public static final VertexFormat BLOCK = VertexFormat.builder(0)
			.addAttribute("Position", GpuFormat.RGB32_FLOAT)
			.addAttribute("Color", GpuFormat.RGBA8_UNORM)
			.addAttribute("UV0", GpuFormat.RG32_FLOAT)
			.addAttribute("UV2", GpuFormat.RG32_FLOAT).build();
	/**
	 * Back faces are kept here, whereas the game's terrain pipelines cull them.
	 */
	private static final RenderPipeline.Snippet TERRAIN = builder -> builder.withVertexShader("core/terrain").withVertexBinding(0, BLOCK)
			.withBindGroupLayout(BindGroupLayouts.PROJECTION).withBindGroupLayout(BindGroupLayouts.TERRAIN)
			.withBindGroupLayout(BindGroupLayouts.TEXTURES).withPrimitiveTopology(PrimitiveTopology.QUADS).withCull(false);
	private static final RenderPipeline.Snippet ENTITY = builder -> builder.withVertexShader("core/entity").withVertexBinding(0, BLOCK)
			.withBindGroupLayout(BindGroupLayouts.PROJECTION).withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
			.withBindGroupLayout(BindGroupLayouts.TEXTURES).withPrimitiveTopology(PrimitiveTopology.QUADS).withCull(false);
	/** Three vertices, no buffer: one triangle over the whole target. */
	private static final RenderPipeline.Snippet SCREEN = builder -> builder.withVertexShader("core/screenquad")
			.withPrimitiveTopology(PrimitiveTopology.TRIANGLES).withCull(false);
	/** The game's depth is reversed (see GameRenderer.reverseDepth): larger is nearer. */
	private static final DepthStencilState DEPTH_WRITE = new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true);
	private static final DepthStencilState DEPTH_TEST = new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false);
	private static final DepthStencilState DEPTH_REPLACE = new DepthStencilState(CompareOp.ALWAYS_PASS, true);
	private static final DepthStencilState DEPTH_IGNORE = new DepthStencilState(CompareOp.ALWAYS_PASS, false);

	public static final RenderPipeline SOLID_TERRAIN = pipeline("solid_terrain", TERRAIN, "core/solid", color(GpuFormat.RGBA8_UNORM), DEPTH_WRITE);
	public static final RenderPipeline SOLID_ENTITY = pipeline("solid_entity", ENTITY, "core/solid", color(GpuFormat.RGBA8_UNORM), DEPTH_WRITE);
	/** Translucent chunk layers through Improved Transparency. */
	public static final OitPipelineSet TRANSLUCENT_TERRAIN_OIT = oit("translucent_terrain", TERRAIN);
	/** Translucent features, world border, weather and clouds through Improved Transparency. */
	public static final OitPipelineSet TRANSLUCENT_ENTITY_OIT = oit("translucent_entity", ENTITY);

	/** Main depth into a depth target whose colour is the main format (not written). */
	public static final RenderPipeline BLIT_DEPTH = pipeline("blit_depth", SCREEN, "core/blit_depth",
			new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 0), DEPTH_REPLACE, BindGroupLayouts.samplers("InSampler"));
	/** The same inside a depth-bounds pass (colour RGBA32F, not written). */
	public static final RenderPipeline BLIT_DEPTH_DURING_DEPTH_BOUNDS = pipeline("blit_depth_during_depth_bounds", SCREEN, "core/blit_depth",
			new ColorTargetState(Optional.empty(), GpuFormat.RGBA32_FLOAT, 0), DEPTH_REPLACE, BindGroupLayouts.samplers("InSampler"));
	/** Copies raw depth bounds into the culled target. */
	public static final RenderPipeline BLIT_DEPTH_BOUNDS = pipeline("blit_depth_bounds", SCREEN, "core/blit", color(GpuFormat.RGBA32_FLOAT),
			DEPTH_IGNORE, BindGroupLayouts.samplers("InSampler"));
	/** Overwrites the covered pixels' bounds with a usable range. */
	public static final RenderPipeline OIT_DEPTH_BOUNDS_CULL = pipeline("oit_depth_bounds_cull", SCREEN, "core/oit_depth_bounds_cull",
			color(GpuFormat.RGBA32_FLOAT), DEPTH_IGNORE, BindGroupLayouts.OIT_DEPTH_BOUNDS);
	/** Boat hulls into the water-patched terrain depth. */
	public static final RenderPipeline OIT_WATER_MASK = pipeline("oit_water_mask", ENTITY, "core/water_mask",
			new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 0), DEPTH_WRITE);
	/** The three stages' result over the opaque scene. */
	public static final RenderPipeline OIT_COMPOSITE = pipeline("oit_composite", SCREEN, "core/oit_composite", color(GpuFormat.RGBA8_UNORM), null,
			BindGroupLayouts.samplers("MainSampler", "AccumulateSampler"), BindGroupLayouts.OIT_TRANSMITTANCE);

	private static final BindGroupLayout CLEAR = BindGroupLayout.builder().withUniform("Clear", UniformType.UNIFORM_BUFFER).build();
	/** Fills main colour and depth ({@code Clear {vec4 ClearColor; vec4 ClearDepth}}). */
	public static final RenderPipeline CLEAR_MAIN = pipeline("clear_main", SCREEN, "core/clear", color(GpuFormat.RGBA8_UNORM), DEPTH_REPLACE, CLEAR);
	public static final RenderPipeline CLEAR_RGBA32F = pipeline("clear_rgba32f", SCREEN, "core/clear", color(GpuFormat.RGBA32_FLOAT), null, CLEAR);
	public static final RenderPipeline CLEAR_RGBA16F = pipeline("clear_rgba16f", SCREEN, "core/clear", color(GpuFormat.RGBA16_FLOAT), null, CLEAR);
	/** Writes texels of an RGBA8 texture from a uniform block ({@code Upload}, see upload.fsh). */
	public static final RenderPipeline UPLOAD = pipeline("upload", SCREEN, "core/upload", color(GpuFormat.RGBA8_UNORM), null,
			BindGroupLayout.builder().withUniform("Upload", UniformType.UNIFORM_BUFFER).build());

	private RenderPipelines() {
	}

	/** Every pipeline the game draws with. */
	public static Iterable<RenderPipeline> requiredPipelines() {
		return List.copyOf(ALL);
	}

	private static ColorTargetState color(GpuFormat format) {
		return new ColorTargetState(Optional.empty(), format, 0xF);
	}

	private static RenderPipeline pipeline(String name, RenderPipeline.Snippet snippet, String fragment, ColorTargetState target,
			DepthStencilState depth, BindGroupLayout... layouts) {
		return pipeline(RenderPipeline.builder(snippet), name, fragment, target, depth, layouts);
	}

	private static RenderPipeline pipeline(RenderPipeline.Builder builder, String name, String fragment, ColorTargetState target,
			DepthStencilState depth, BindGroupLayout... layouts) {
		builder.withLocation(Identifier.withDefaultNamespace("pipeline/" + name)).withFragmentShader(fragment).withColorTargetState(target)
				.withDepthStencilState(depth);
		for (var layout : layouts) {
			builder.withBindGroupLayout(layout);
		}
		var pipeline = builder.build();
		ALL.add(pipeline);
		return pipeline;
	}

	/**
	 * The three producers of one geometry kind, sharing core/translucent: bounds blended MAX into
	 * RGBA32F, transmittance and accumulation added into RGBA16F; depth tested, not written.
	 */
	private static OitPipelineSet oit(String name, RenderPipeline.Snippet snippet) {
		return new OitPipelineSet(
				pipeline(RenderPipeline.builder(snippet).withShaderDefine("OIT_DEPTH_BOUNDS"), name + "/depth_bounds", "core/translucent",
						new ColorTargetState(Optional.of(BlendFunction.MAX), GpuFormat.RGBA32_FLOAT, 0xF), DEPTH_TEST),
				pipeline(RenderPipeline.builder(snippet).withShaderDefine("OIT_TRANSMITTANCE"), name + "/transmittance", "core/translucent",
						new ColorTargetState(Optional.of(BlendFunction.ADDITIVE), GpuFormat.RGBA16_FLOAT, 0xF), DEPTH_TEST,
						BindGroupLayouts.OIT_DEPTH_BOUNDS),
				pipeline(RenderPipeline.builder(snippet).withShaderDefine("OIT_ACCUMULATE"), name + "/accumulate", "core/translucent",
						new ColorTargetState(Optional.of(BlendFunction.ADDITIVE), GpuFormat.RGBA16_FLOAT, 0xF), DEPTH_TEST,
						BindGroupLayouts.OIT_DEPTH_BOUNDS, BindGroupLayouts.OIT_TRANSMITTANCE));
	}
}
