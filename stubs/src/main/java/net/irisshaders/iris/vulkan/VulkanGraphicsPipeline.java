// Stand-in for Iris's VulkanGraphicsPipeline: a pack program's Vulkan pipeline for dynamic rendering into one framebuffer layout: its stages, vertex input, per-attachment blending and the vanilla pipeline's depth and cull state; its ShaderLibrary holds the program's SPIR-V modules and resource sets.
package net.irisshaders.iris.vulkan;

import static org.lwjgl.util.shaderc.Shaderc.*;
import static org.lwjgl.vulkan.VK10.*;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.backend.vulkan.*;

import java.nio.ByteBuffer;
import java.util.*;

import net.irisshaders.iris.backend.*;
import net.irisshaders.iris.gl.blending.BlendMode;
import net.irisshaders.iris.pipeline.transform.*;
import net.irisshaders.iris.samplers.ProgramResources;
import net.irisshaders.iris.shaderpack.FilledIndirectPointer;
import net.irisshaders.iris.uniforms.buffer.BufferUniformHolder;

import org.joml.Vector3i;
import org.lwjgl.system.*;
import org.lwjgl.vulkan.*;

public class VulkanGraphicsPipeline implements GraphicsPipeline {
	private final VkDevice device;
	private final WorldState world;
	private final ShaderLibrary library;
	private final long layout;
	private final boolean ownsLayout;
	private final long pipeline;

	/**
	 * The library's modules drawing to attachments of the colour formats (VkFormat) and depth
	 * format (VK_FORMAT_UNDEFINED: none), one blend mode per attachment (null: none), the vertex
	 * inputs, the binding slots stepping per instance, the world state, the topology, the layout
	 * of the resources (set 0) and of shared frame resources (set 1; null for none), and whether
	 * it draws the shadow map.
	 */
	public VulkanGraphicsPipeline(VkDevice device, VulkanSamplerHeap samplers, VulkanResourceSets resources, Map<PatchShaderType, Long> modules,
			int[] colorFormats, int depthFormat, List<BlendMode> blends, List<WorldShaderTransformer.Attribute> attributes, BitSet instanced,
			WorldState world, int topology, VulkanResourceSets frameSets, ShaderLibrary library, boolean shadow) {
		this.device = device;
		this.world = world;
		this.library = library;
		RenderPipeline state = world.vanillaPipeline();
		try (var stack = MemoryStack.stackPush()) {
			var handle = stack.mallocLong(1);
			ownsLayout = frameSets != null;
			if (ownsLayout) {
				VulkanWorldCommands.check(vkCreatePipelineLayout(device, VkPipelineLayoutCreateInfo.calloc(stack).sType$Default()
						.pSetLayouts(stack.longs(resources.setLayout(), frameSets.setLayout())), null, handle), "vkCreatePipelineLayout");
				layout = handle.get(0);
			} else {
				layout = resources.pipelineLayout();
			}
			var stages = VkPipelineShaderStageCreateInfo.calloc(modules.size(), stack);
			modules.forEach((stage, module) -> stages.get().sType$Default().stage(ShaderLibrary.stageBit(stage)).module(module).pName(stack.UTF8("main")));
			var formats = world.vertexFormats();
			int fallback = WorldShaderTransformer.fallbackVertexBinding(formats);
			var bindings = VkVertexInputBindingDescription.calloc(formats.size() + 1, stack);
			for (int slot = 0; slot < formats.size(); slot++) {
				if (formats.get(slot) != null) {
					bindings.get().binding(slot).stride(formats.get(slot).getVertexSize())
							.inputRate(instanced.get(slot) ? VK_VERTEX_INPUT_RATE_INSTANCE : VK_VERTEX_INPUT_RATE_VERTEX);
				}
			}
			if (attributes.stream().anyMatch(attribute -> attribute.binding() == fallback)) {
				bindings.get().binding(fallback).stride(0).inputRate(VK_VERTEX_INPUT_RATE_VERTEX);
			}
			var inputs = VkVertexInputAttributeDescription.calloc(attributes.size(), stack);
			for (var attribute : attributes) {
				inputs.get().location(attribute.location()).binding(attribute.binding()).offset(attribute.offset()).format(VulkanConst.toVk(attribute.format()));
			}
			var depthState = depthFormat == VK_FORMAT_UNDEFINED ? null : PipelineState.depthState(state, shadow);
			var depthStencil = VkPipelineDepthStencilStateCreateInfo.calloc(stack).sType$Default();
			var rasterization = VkPipelineRasterizationStateCreateInfo.calloc(stack).sType$Default().polygonMode(VK_POLYGON_MODE_FILL)
					.cullMode(state != null && state.isCull() ? VK_CULL_MODE_BACK_BIT : VK_CULL_MODE_NONE).frontFace(VK_FRONT_FACE_CLOCKWISE).lineWidth(1.0F);
			if (depthState != null) {
				depthStencil.depthTestEnable(true).depthWriteEnable(depthState.writeDepth()).depthCompareOp(VulkanConst.toVk(depthState.depthTest()));
				rasterization.depthBiasEnable(depthState.depthBiasConstant() != 0.0F || depthState.depthBiasScaleFactor() != 0.0F)
						.depthBiasConstantFactor(depthState.depthBiasConstant()).depthBiasSlopeFactor(depthState.depthBiasScaleFactor());
			}
			int mask = state == null || state.getColorTargetStates().isEmpty() ? 15 : VulkanConst.toVk(state.getColorTargetStates().getFirst());
			var attachments = VkPipelineColorBlendAttachmentState.calloc(colorFormats.length, stack);
			for (int i = 0; i < colorFormats.length; i++) {
				BlendMode blend = i < blends.size() ? blends.get(i) : null;
				attachments.get(i).colorWriteMask(mask).blendEnable(blend != null)
						.srcColorBlendFactor(factor(blend == null ? 1 : blend.srcRgb())).dstColorBlendFactor(factor(blend == null ? 0 : blend.dstRgb()))
						.srcAlphaBlendFactor(factor(blend == null ? 1 : blend.srcAlpha())).dstAlphaBlendFactor(factor(blend == null ? 0 : blend.dstAlpha()))
						.colorBlendOp(VK_BLEND_OP_ADD)
						.alphaBlendOp(VK_BLEND_OP_ADD);
			}
			var rendering = VkPipelineRenderingCreateInfo.calloc(stack).sType$Default().colorAttachmentCount(colorFormats.length)
					.pColorAttachmentFormats(stack.ints(colorFormats)).depthAttachmentFormat(depthFormat);
			var create = VkGraphicsPipelineCreateInfo.calloc(1, stack);
			create.get(0).sType$Default().pNext(rendering.address()).pStages(stages.flip())
					.pVertexInputState(VkPipelineVertexInputStateCreateInfo.calloc(stack).sType$Default().pVertexBindingDescriptions(bindings.flip())
							.pVertexAttributeDescriptions(inputs.flip()))
					.pInputAssemblyState(VkPipelineInputAssemblyStateCreateInfo.calloc(stack).sType$Default().topology(topology))
					.pViewportState(VkPipelineViewportStateCreateInfo.calloc(stack).sType$Default().viewportCount(1).scissorCount(1))
					.pRasterizationState(rasterization)
					.pMultisampleState(VkPipelineMultisampleStateCreateInfo.calloc(stack).sType$Default().rasterizationSamples(VK_SAMPLE_COUNT_1_BIT))
					.pDepthStencilState(depthStencil)
					.pColorBlendState(VkPipelineColorBlendStateCreateInfo.calloc(stack).sType$Default().pAttachments(attachments))
					.pDynamicState(VkPipelineDynamicStateCreateInfo.calloc(stack).sType$Default().pDynamicStates(stack.ints(VK_DYNAMIC_STATE_VIEWPORT, VK_DYNAMIC_STATE_SCISSOR)))
					.layout(layout);
			if (topology == VK_PRIMITIVE_TOPOLOGY_PATCH_LIST) {
				create.get(0).pTessellationState(VkPipelineTessellationStateCreateInfo.calloc(stack).sType$Default().patchControlPoints(3));
			}
			VulkanWorldCommands.check(vkCreateGraphicsPipelines(device, VK_NULL_HANDLE, create, null, handle), "vkCreateGraphicsPipelines");
			pipeline = handle.get(0);
		}
	}

	/** The VkBlendFactor of a GL one (GL_ZERO, GL_ONE, GL_SRC_COLOR.. GL_ONE_MINUS_DST_COLOR). */
	private static int factor(int gl) {
		return gl < 2 ? gl : new int[] {2, 3, 6, 7, 8, 9, 4, 5}[gl - 0x300];
	}

	long handle() {
		return pipeline;
	}

	long layout() {
		return layout;
	}

	ShaderLibrary library() {
		return library;
	}

	WorldState world() {
		return world;
	}

	@Override
	public FramebufferDescription framebuffer() {
		return world.framebuffer();
	}

	@Override
	public void close() {
		vkDestroyPipeline(device, pipeline, null);
		if (ownsLayout) {
			vkDestroyPipelineLayout(device, layout, null);
		}
	}

	/** What a world pipeline is drawn with: its framebuffer layout, vanilla pipeline, vertex formats by binding slot and zeroed fallback buffer (may be null). */
	public record WorldState(FramebufferDescription framebuffer, RenderPipeline vanillaPipeline, List<VertexFormat> vertexFormats, GpuBuffer zeroVertices) {
		public WorldState(PipelineState state) {
			this(state.framebuffer(), state.vanillaPipeline(), state.vertexFormats(), state.zeroVertices());
		}
	}

	/** A pack program's stages compiled to SPIR-V (shaderc) as shader modules, its resource sets, and for a compute program its pipeline. */
	public static final class ShaderLibrary implements GraphicsShader, ComputePipeline {
		private static long compiler;

		private final VkDevice device = VulkanWorldCommands.device().vkDevice();
		private final TransformPatcher.Patched source;
		private final ProgramResources resources;
		private final BufferUniformHolder uniforms;
		private final Map<PatchShaderType, Long> modules = new EnumMap<>(PatchShaderType.class);
		private final VulkanResourceSets sets;
		private long computePipeline;

		public ShaderLibrary(String name, TransformPatcher.Patched source, ProgramResources resources, BufferUniformHolder uniforms) {
			this.source = source;
			this.resources = resources;
			this.uniforms = uniforms;
			int stageBits = 0;
			try (var stack = MemoryStack.stackPush()) {
				var handle = stack.mallocLong(1);
				for (var entry : source.sources().entrySet()) {
					ByteBuffer spirv = compile(name, entry.getKey(), entry.getValue());
					try {
						VulkanWorldCommands.check(vkCreateShaderModule(device, VkShaderModuleCreateInfo.calloc(stack).sType$Default().pCode(spirv), null, handle),
								"vkCreateShaderModule");
					} finally {
						MemoryUtil.memFree(spirv);
					}
					modules.put(entry.getKey(), handle.get(0));
					stageBits |= stageBit(entry.getKey());
				}
				sets = new VulkanResourceSets(device, source.layout(), stageBits);
				var compute = modules.get(PatchShaderType.COMPUTE);
				if (compute != null) {
					var info = VkComputePipelineCreateInfo.calloc(1, stack);
					info.get(0).sType$Default().layout(sets.pipelineLayout()).stage().sType$Default().stage(VK_SHADER_STAGE_COMPUTE_BIT).module(compute).pName(stack.UTF8("main"));
					VulkanWorldCommands.check(vkCreateComputePipelines(device, VK_NULL_HANDLE, info, null, handle), "vkCreateComputePipelines");
					computePipeline = handle.get(0);
				}
			}
		}

		static int stageBit(PatchShaderType stage) {
			return switch (stage) {
				case VERTEX -> VK_SHADER_STAGE_VERTEX_BIT;
				case FRAGMENT -> VK_SHADER_STAGE_FRAGMENT_BIT;
				case COMPUTE -> VK_SHADER_STAGE_COMPUTE_BIT;
				case GEOMETRY -> VK_SHADER_STAGE_GEOMETRY_BIT;
				case TESS_CONTROL -> VK_SHADER_STAGE_TESSELLATION_CONTROL_BIT;
				case TESS_EVAL -> VK_SHADER_STAGE_TESSELLATION_EVALUATION_BIT;
			};
		}

		/** The stage's SPIR-V for Vulkan 1.3 (MemoryUtil memory, the caller frees it). */
		private static ByteBuffer compile(String name, PatchShaderType stage, String text) {
			if (compiler == 0) {
				compiler = shaderc_compiler_initialize();
			}
			long options = shaderc_compile_options_initialize();
			shaderc_compile_options_set_target_env(options, shaderc_target_env_vulkan, shaderc_env_version_vulkan_1_3);
			long result = shaderc_compile_into_spv(compiler, text, switch (stage) {
				case VERTEX -> shaderc_vertex_shader;
				case FRAGMENT -> shaderc_fragment_shader;
				case COMPUTE -> shaderc_compute_shader;
				case GEOMETRY -> shaderc_geometry_shader;
				case TESS_CONTROL -> shaderc_tess_control_shader;
				case TESS_EVAL -> shaderc_tess_evaluation_shader;
			}, name + "." + stage, "main", options);
			shaderc_compile_options_release(options);
			try {
				if (shaderc_result_get_compilation_status(result) != shaderc_compilation_status_success) {
					throw new IllegalStateException("Could not compile " + stage + " of " + name + ":\n" + shaderc_result_get_error_message(result) + "\n" + text);
				}
				var bytes = shaderc_result_get_bytes(result);
				return MemoryUtil.memAlloc(bytes.remaining()).put(bytes).flip();
			} finally {
				shaderc_result_release(result);
			}
		}

		@Override
		public TransformPatcher.Patched getSource() {
			return source;
		}

		@Override
		public GraphicsPipeline createPipeline(PipelineState state) {
			var framebuffer = state.framebuffer();
			var instanced = new BitSet();
			for (int slot = 0; slot < state.vertexFormats().size(); slot++) {
				instanced.set(slot, state.vertexFormats().get(slot) != null && state.vertexFormats().get(slot).getStepRate() > 0);
			}
			return new VulkanGraphicsPipeline(device, VulkanSamplerHeap.get(), sets, modules,
					framebuffer.colorFormats().stream().mapToInt(VulkanConst::toVk).toArray(),
					framebuffer.depthFormat() == null ? VK_FORMAT_UNDEFINED : VulkanConst.toVk(framebuffer.depthFormat()), state.blends(), state.attributes(),
					instanced, new WorldState(state), state.patchVertices() > 0 ? VK_PRIMITIVE_TOPOLOGY_PATCH_LIST : VK_PRIMITIVE_TOPOLOGY_TRIANGLE_LIST, null, this,
					state.shadow());
		}

		/** Pushes the program's resources as they are now for the next draws or dispatches. */
		void push(VkCommandBuffer commands, int bindPoint, long layout) {
			sets.push(commands, bindPoint, layout, resources.resolve(uniforms));
		}

		/** Runs the compute pipeline in a submission of its own (after what was recorded). */
		public void dispatch(Vector3i groups, FilledIndirectPointer indirect) {
			var commands = VulkanWorldCommands.begin();
			vkCmdBindPipeline(commands, VK_PIPELINE_BIND_POINT_COMPUTE, computePipeline);
			push(commands, VK_PIPELINE_BIND_POINT_COMPUTE, sets.pipelineLayout());
			if (indirect != null) {
				vkCmdDispatchIndirect(commands, ((VulkanGpuBuffer) indirect.buffer()).vkBuffer(), indirect.offset());
			} else {
				vkCmdDispatch(commands, groups.x, groups.y, groups.z);
			}
			VulkanWorldCommands.device().submitCommands(commands);
		}

		@Override
		public void close() {
			if (computePipeline != 0) {
				vkDestroyPipeline(device, computePipeline, null);
			}
			modules.values().forEach(module -> vkDestroyShaderModule(device, module, null));
			sets.close();
		}
	}
}
