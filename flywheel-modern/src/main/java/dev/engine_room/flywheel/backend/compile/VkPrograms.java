/*
 * Builds and caches the Vulkan graphics pipelines that feed native order-independent transparency:
 * the producers for instance and terrain draws, and the resolve pass of the insert modes. A single
 * instance lives in a static field; reload deletes its pipelines and compiler and replaces it, and
 * get fails until the first reload. Every producer, whether it comes from Uber or
 * VkTerrainPrograms, goes through pipeline(). That method describes a RenderPipeline with the
 * producer fragment, compiles it with a lazily made VkNativePipelineCompiler, and picks blends and
 * target formats per variant. The compiler takes shader text from Source and engine-bound names
 * from ENGINE_BINDINGS. Every result stays in one map keyed by the caller's key object.
 */
package dev.engine_room.flywheel.backend.compile;

import static org.lwjgl.vulkan.VK10.*;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PolygonMode;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.backend.vulkan.VulkanConst;

import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.backend.BackendUnavailableException;
import dev.engine_room.flywheel.backend.compile.core.Compilation;
import dev.engine_room.flywheel.backend.engine.OitTransparency;
import dev.engine_room.flywheel.backend.glsl.ShaderSources;
import dev.engine_room.flywheel.backend.vk.VkCaps;
import dev.engine_room.flywheel.backend.vk.VkContext;
import dev.engine_room.flywheel.backend.vk.descriptor.VkDescriptorLayout;
import dev.engine_room.flywheel.backend.vk.shader.VkGraphicsPipeline;
import dev.engine_room.flywheel.backend.vk.shader.VkGraphicsPipeline.Blend;
import dev.engine_room.flywheel.backend.vk.shader.VkMeshPipeline;
import dev.engine_room.flywheel.lib.util.ResourceUtil;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.ShaderDefines;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Flywheel's Vulkan programs: producers that draw instances (and Sodium terrain) into native OIT,
 * compiled for the separate OIT passes and, on demand, for the subpasses of a fused one.
 */
public final class VkPrograms {
	/**
	 * Fragment shader id shared by every producer; Source replaces its text with the variant's
	 * assembled producer.
	 */
	private static final Identifier PRODUCER = ResourceUtil.rl("internal/vk/producer");
	/**
	 * Vertex shader id for instance draws, used by Uber.
	 */
	private static final Identifier INSTANCE = ResourceUtil.rl("internal/vk/instance");
	/**
	 * Additive blend: source and destination are each weighted one and summed, for colour and
	 * alpha alike.
	 */
	private static final Blend ADD = new Blend(true, VK_BLEND_FACTOR_ONE, VK_BLEND_FACTOR_ONE, VK_BLEND_OP_ADD,
			VK_BLEND_FACTOR_ONE, VK_BLEND_FACTOR_ONE, VK_BLEND_OP_ADD, 15);
	/**
	 * Per-channel maximum of source and destination, used for the depth-bounds target.
	 */
	private static final Blend MAX = new Blend(true, VK_BLEND_FACTOR_ONE, VK_BLEND_FACTOR_ONE, VK_BLEND_OP_MAX,
			VK_BLEND_FACTOR_ONE, VK_BLEND_FACTOR_ONE, VK_BLEND_OP_MAX, 15);
	private static final Blend NONE = VkGraphicsPipeline.noColorWrite();
	/**
	 * Blending is off, so each fragment overwrites the target; the resolve uses it.
	 */
	private static final Blend REPLACE = new Blend(false, 0, 0, 0, 0, 0, 0, 15);
	/**
	 * Per-vertex layout at binding 0: three floats of position, four normalized bytes of colour,
	 * two floats of UV0 and two signed shorts of UV2.
	 */
	private static final VertexFormat MESH = VertexFormat.builder(0).addAttribute("Position", GpuFormat.RGB32_FLOAT)
			.addAttribute("Color", GpuFormat.RGBA8_UNORM).addAttribute("UV0", GpuFormat.RG32_FLOAT).addAttribute("UV2", GpuFormat.RG16_SINT).build();
	/**
	 * Binding 1 holds four RGBA32 float attributes, all named Pose, 64 bytes in all.
	 */
	private static final VertexFormat POSE = VertexFormat.builder(1).addAttribute("Pose", GpuFormat.RGBA32_FLOAT)
			.addAttribute("Pose", GpuFormat.RGBA32_FLOAT).addAttribute("Pose", GpuFormat.RGBA32_FLOAT).addAttribute("Pose", GpuFormat.RGBA32_FLOAT).build();
	/** The engine's native OIT bindings, as {@link VkNativeOitPipelines} pushes them; sampled, or input attachments when folded. */
	private static final Map<Boolean, Map<String, VkNativePipelineCompiler.EngineBinding>> ENGINE_BINDINGS = Map.of(
			false, engineBindings(false), true, engineBindings(true));
	/**
	 * Replaced on each reload; null before the first one.
	 */
	private static @Nullable VkPrograms instance;

	/**
	 * Read from the device capabilities once per instance, so a reload picks up the current
	 * values.
	 */
	private final boolean localRead = VkCaps.DYNAMIC_RENDERING_LOCAL_READ_NEGOTIATED;
	private final int depthFormat = VkContext.mainDepthFormat();
	/**
	 * Keys are caller-built objects, parameter lists or the resolve RenderPipeline, so equal keys
	 * share one pipeline. The map owns the pipelines, and delete frees them.
	 */
	private final Map<Object, VkGraphicsPipeline> pipelines = new HashMap<>();
	private final Uber uber = new Uber();
	/**
	 * Gets this instance so that terrain producers share the pipeline cache and the compiler.
	 */
	private final VkTerrainPrograms terrain = new VkTerrainPrograms(this);
	/**
	 * Made on the first compile and closed by delete.
	 */
	private @Nullable VkNativePipelineCompiler compiler;

	private VkPrograms() {
	}

	/** Drops every pipeline built from the previous sources; the producers read them through {@link FlwPrograms#SOURCES}. */
	public static void reload(ShaderSources sources) {
		if (instance != null) {
			instance.delete();
		}
		instance = new VkPrograms();
	}

	public static VkPrograms get() {
		// Throws NullPointerException with this message until reload has run once.
		return Objects.requireNonNull(instance, "Vulkan programs are not loaded");
	}

	/** Whether fused OIT reads its attachments in place (dynamic rendering local read). */
	public boolean localRead() {
		return localRead;
	}

	/** Whether translucent terrain is drawn GPU-driven, one indirect draw per region. */
	public boolean usesGpuTranslucentTerrain() {
		return VkCaps.GPU_INSTANCE_CULL;
	}

	public int depthFormat() {
		return depthFormat;
	}

	public VkTerrainPrograms terrain() {
		return terrain;
	}

	/** Mesh-shader visuals; unavailable without negotiated mesh shaders. */
	public MeshVisual meshVisual() {
		// Without negotiated mesh shaders this always throws, before any MeshVisual is made.
		if (!VkCaps.MESH_SHADER_NEGOTIATED) {
			throw new BackendUnavailableException("The Vulkan device has no mesh shaders");
		}
		return new MeshVisual();
	}

	public Uber uber() {
		return uber;
	}

	private void delete() {
		pipelines.values().forEach(VkGraphicsPipeline::delete);
		pipelines.clear();
		if (compiler != null) {
			compiler.close();
		}
	}

	/**
	 * Builds (once per key) a producer of the variant: the vertex shader, and the producer fragment
	 * wrapped by the native OIT adapter. Its blends are indexed by the fused pass's color slots
	 * (bounds, four coefficients, accumulation; emission alone in its pass), and it draws alone into
	 * the separate pass's targets at the main depth format.
	 */
	VkGraphicsPipeline pipeline(Object key, Identifier vertex, NativeOitProducers.Variant variant, boolean folded, ShaderDefines defines,
			List<BindGroupLayout> layouts, @Nullable DepthStencilState depth, boolean cull, int pushConstants, VertexFormat... formats) {
		// A cache hit returns the stored pipeline and ignores every other argument, so the key
		// must include everything that changes the result.
		var existing = pipelines.get(key);
		if (existing != null) {
			return existing;
		}
		// Example: variant ACCUMULATE, folded, and a vertex path of internal/vk/instance give
		// pipeline/vk/accumulate_folded/internal/vk/instance.
		var location = ResourceUtil.rl("pipeline/vk/" + variant.name().toLowerCase(Locale.ROOT) + (folded ? "_folded/" : "/") + vertex.getPath());
		// Copied so the caller's defines stay unchanged; exactly one stage flag is added, chosen
		// by the variant's native stage, which must not be null.
		var flags = new HashSet<>(defines.flags());
		flags.add(switch (Objects.requireNonNull(variant.nativeStage)) {
			case DEPTH_RANGE -> NativeOitProducers.DEPTH_BOUNDS;
			case GENERATE_COEFFICIENTS -> NativeOitProducers.TRANSMITTANCE;
			case EVALUATE, OFF -> NativeOitProducers.ACCUMULATE;
		});
		// No colour target states are given here, because the Vulkan blends and formats come from
		// the Outputs chosen below.
		var producer = new RenderPipeline(location, Map.of(ShaderType.VERTEX, vertex, ShaderType.FRAGMENT, PRODUCER),
				new ShaderDefines(defines.values(), flags), layouts,
				new ColorTargetState[0], depth, PolygonMode.FILL, cull, formats, PrimitiveTopology.TRIANGLES, pushConstants, 0) {
		};
		if (compiler == null) {
			compiler = new VkNativePipelineCompiler();
		}
		// The compiled sources are closed when the block ends, whether or not the pipeline is
		// built. Folded producers get input-attachment bindings and the others get sampled ones.
		try (var sources = compiler.compile(producer, new Source(variant, folded), ENGINE_BINDINGS.get(folded))) {
			var stages = stages(sources);
			// Push constants are visible to all stages, and only when there are any: 64 bytes for
			// instance draws and 20 for terrain.
			var layout = new VkDescriptorLayout(sources.descriptorBindings(), pushConstants, pushConstants == 0 ? 0 : VK_SHADER_STAGE_ALL, false, false);
			int half = VK_FORMAT_R16G16B16A16_SFLOAT;
			// Example: COEFFICIENTS has five blends indexed by the fused slots, NONE for the
			// bounds at 0 and ADD for slots 1 to 4. It draws four half-float targets, which map to
			// slots 1, 2, 3 and 4. The insert modes get no colour targets.
			var outputs = switch (variant) {
				case DEPTH -> new Outputs(new Blend[] {MAX}, new int[] {VK_FORMAT_R32G32B32A32_SFLOAT}, new int[] {0});
				case COEFFICIENTS -> new Outputs(new Blend[] {NONE, ADD, ADD, ADD, ADD}, new int[] {half, half, half, half}, new int[] {1, 2, 3, 4});
				case ACCUMULATE -> new Outputs(new Blend[] {NONE, NONE, NONE, NONE, NONE, ADD}, new int[] {half}, new int[] {5});
				case EMISSION -> new Outputs(new Blend[] {ADD}, new int[] {half}, new int[] {0});
				case KBUFFER, MLAB, ABUFFER, ORIGINAL -> new Outputs(new Blend[0], new int[0], new int[0]);
			};
			var pipeline = new VkGraphicsPipeline(location.toString(), stages, sources.vertexBuffers(), sources.attributes(), producer, layout,
					outputs.blends, new VkGraphicsPipeline.Subpass(VK_NULL_HANDLE, 0, depthFormat, outputs.colors, outputs.slots));
			// The pipeline is cached only after it is built, so a failed compile leaves nothing in
			// the map.
			pipelines.put(key, pipeline);
			return pipeline;
		}
	}

	/**
	 * The insert modes' resolve: the OpenGL resolve's shaders with the main image at binding 0 and
	 * the storage at the engine bindings the producers use, drawn alone into the RGBA8 composite.
	 */
	public VkGraphicsPipeline resolvePipeline(RenderPipeline resolve) {
		// Keyed by the RenderPipeline itself, so each distinct resolve description is compiled
		// once.
		var existing = pipelines.get(resolve);
		if (existing != null) {
			return existing;
		}
		if (compiler == null) {
			compiler = new VkNativePipelineCompiler();
		}
		// With no variant, every stage is the raw shader text, and the unfolded, sampled bindings
		// are used.
		try (var sources = compiler.compile(resolve, new Source(null, false), ENGINE_BINDINGS.get(false))) {
			var layout = new VkDescriptorLayout(sources.descriptorBindings(), 0, 0, false, false);
			// One RGBA8 target with REPLACE and an undefined depth format; the resolve has no push
			// constants.
			var pipeline = new VkGraphicsPipeline(resolve.getLocation().toString(), stages(sources), sources.vertexBuffers(), sources.attributes(), resolve, layout,
					new Blend[] {REPLACE}, new VkGraphicsPipeline.Subpass(VK_NULL_HANDLE, 0, VK_FORMAT_UNDEFINED, new int[] {VK_FORMAT_R8G8B8A8_UNORM}, new int[] {0}));
			pipelines.put(resolve, pipeline);
			return pipeline;
		}
	}

	private static Map<Integer, ByteBuffer> stages(VkNativePipelineCompiler.CompiledSources sources) {
		var stages = new HashMap<Integer, ByteBuffer>();
		// Converts each renderpearl shader type to its Vulkan stage value and keeps the module's
		// SPIR-V bytes.
		sources.shaders().forEach((type, module) -> stages.put(VulkanConst.toVk(type), module.spv()));
		return stages;
	}

	private static Map<String, VkNativePipelineCompiler.EngineBinding> engineBindings(boolean folded) {
		// Folded passes read the OIT images as input attachments and the others sample them; blue
		// noise is always sampled.
		int read = folded ? VK_DESCRIPTOR_TYPE_INPUT_ATTACHMENT : VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER;
		int storage = VK_DESCRIPTOR_TYPE_STORAGE_BUFFER;
		var bindings = new HashMap<String, VkNativePipelineCompiler.EngineBinding>();
		// Parallel arrays, where index i gives the name, slot and descriptor type. Example:
		// _FlwMlabUniforms is slot 90, a uniform buffer.
		String[] names = {"_flw_depthRange", "_flw_blueNoise", "_flw_coefficients0", "_flw_coefficients1", "_flw_coefficients2", "_flw_coefficients3",
				"_FlwMlabCount", "_FlwMlabData", "_FlwMlabUniforms", "_FlwAbufHead", "_FlwAbufNodes", "_FlwAbufCounter"};
		// Slots 88 to 91 are reused by the coefficient images, the MLAB resources and the A-buffer
		// resources, under different names.
		int[] slots = {78, 79, 88, 89, 90, 91, 88, 89, 90, 88, 89, 91};
		int[] types = {read, VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER, read, read, read, read, storage, storage, VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER,
				storage, storage, storage};
		for (int i = 0; i < names.length; i++) {
			bindings.put(names[i], new VkNativePipelineCompiler.EngineBinding(slots[i], types[i]));
		}
		return Map.copyOf(bindings);
	}

	/** Depth test (never depth writes) and polygon offset as the material asks, in the game's reversed depth. */
	private static DepthStencilState depth(Material material) {
		var test = switch (material.depthTest()) {
			case OFF -> CompareOp.ALWAYS_PASS;
			// renderpearl has no EQUAL test; GEQUAL passes the same fragments and those in front
			case EQUAL, LEQUAL -> CompareOp.GREATER_THAN_OR_EQUAL;
		};
		// Depth writes are always off. With polygon offset, the values 10 and 1 go to the state's
		// offset parameters.
		return material.polygonOffset() ? new DepthStencilState(test, false, 10f, 1f) : new DepthStencilState(test, false);
	}

	/**
	 * blends is indexed by fused slot. colors and slots run in parallel, giving each separate-pass
	 * target a format and the blend index it uses.
	 */
	private record Outputs(Blend[] blends, int[] colors, int[] slots) {
	}

	/** A producer's shaders, or with no variant the pipeline's own. */
	private record Source(NativeOitProducers.@Nullable Variant variant, boolean folded) implements ShaderSource {
		/**
		 * Each stage gets the version line and then a single body: the variant's producer
		 * fragment, or the raw shader text for the id as one component.
		 */
		@Override
		public String getShader(Identifier id, ShaderType type) {
			var compilation = new Compilation();
			compilation.version(ShaderAssembly.glslVersion());
			if (type == ShaderType.FRAGMENT && variant != null) {
				NativeOitProducers.assembleFragment(compilation, variant, folded, false, id);
			} else {
				compilation.appendComponent(new ShaderAssembly.RawSource(id.toString(), NativeOitProducers.rawShader(id, type)));
			}
			return compilation.assembledSource();
		}

		@Override
		public CachedIncludeSource getInclude(Identifier id) {
			// Any include request gets an error source, so producer shader text must not use
			// includes.
			return CachedIncludeSource.createError("Flywheel's Vulkan producers include nothing: " + id);
		}

		@Override
		public void close() {
		}
	}

	public final class Uber {
		private Uber() {
		}

		public VkGraphicsPipeline oitProducerPipeline(Material material, boolean textured, LightSmoothness smoothness, OitMode mode, boolean folded) {
			// The key lists every argument that shapes the pipeline. The additive wavelet variant
			// is used only in EVALUATE mode for additive materials.
			return instances(List.of(material, textured, smoothness, mode, folded),
					NativeOitProducers.Variant.wavelet(mode, mode == OitMode.EVALUATE && OitTransparency.additive(material)), folded, material, textured, smoothness);
		}

		public VkGraphicsPipeline mlabProducerPipeline(OitInsertMode insert, Material material, boolean textured, LightSmoothness smoothness) {
			// Insert producers are never folded. This key's first element is an insert mode, so it
			// cannot equal an OIT or terrain key in the shared map.
			return instances(List.of(insert, material, textured, smoothness), NativeOitProducers.Variant.insert(insert),
					false, material, textured, smoothness);
		}

		private VkGraphicsPipeline instances(Object key, NativeOitProducers.Variant variant, boolean folded, Material material,
				boolean textured, LightSmoothness smoothness) {
			// Lightmap sampler Sampler2 is always bound; Sampler0 is added only for textured
			// draws.
			var samplers = BindGroupLayout.builder().withUniform("Sampler2", UniformType.COMBINED_IMAGE_SAMPLER);
			if (textured) {
				samplers.withUniform("Sampler0", UniformType.COMBINED_IMAGE_SAMPLER);
			}
			var flags = new HashSet<String>();
			if (textured) {
				flags.add("_FLW_TEXTURED");
			}
			if (OitTransparency.additive(material)) {
				flags.add(NativeOitProducers.ADDITIVE);
			}
			// Smoothness goes in as its ordinal, e.g. ordinal 2 gives the value "2", so reordering
			// that enum changes what the shader sees.
			var defines = new ShaderDefines(Map.of("_FLW_LIGHT_SMOOTHNESS", String.valueOf(smoothness.ordinal())), flags);
			// Bind groups are projection, then samplers. The pipeline uses 64 bytes of push
			// constants and reads vertices from MESH and poses from POSE.
			return pipeline(key, INSTANCE, variant, folded, defines, List.of(BindGroupLayouts.PROJECTION, samplers.build()),
					depth(material), material.backfaceCulling(), 64, MESH, POSE);
		}
	}

	/** Instance visuals drawn by task and mesh shaders. */
	public final class MeshVisual {
		private MeshVisual() {
		}

		public VkMeshPipeline oitPipeline(InstanceType<?> type, Material material, boolean textured, OitMode mode, int depthFormat, boolean folded) {
			throw unsupported();
		}

		public VkMeshPipeline mlabPipeline(InstanceType<?> type, Material material, boolean textured, OitInsertMode insert, int depthFormat) {
			throw unsupported();
		}

		private static BackendUnavailableException unsupported() {
			return new BackendUnavailableException("The host's shader compiler has no mesh stage");
		}
	}
}
