/*
 * Turns SPIR-V into shader modules once, then builds Vulkan graphics pipelines lazily, one for
 * each Subpass it is asked to draw in, and caches them in a map. create picks each color
 * attachment's blend from the subpass's sourceColors and validates the attachments with
 * requireAttachments. It then assembles rasterization, depth, blend, viewport, multisample and
 * dynamic state from the static helpers and the RenderPipeline, and targets either a render pass
 * subpass or dynamic rendering. delete defers the destruction of every built pipeline and module
 * and deletes the descriptor layout too, so this pipeline owns that layout.
 */
package dev.engine_room.flywheel.backend.vk.shader;

import static org.lwjgl.vulkan.VK10.*;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.backend.api.BackendRenderPipeline.CreateInfo.AttribBinding;
import com.mojang.renderpearl.backend.api.BackendRenderPipeline.CreateInfo.VertexBuffer;
import com.mojang.renderpearl.backend.vulkan.VulkanConst;

import dev.engine_room.flywheel.backend.vk.VkCaps;
import dev.engine_room.flywheel.backend.vk.VkContext;
import dev.engine_room.flywheel.backend.vk.VkPipelineCaches;
import dev.engine_room.flywheel.backend.vk.descriptor.VkDescriptorLayout;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK13;
import org.lwjgl.vulkan.VkGraphicsPipelineCreateInfo;
import org.lwjgl.vulkan.VkPipelineColorBlendAttachmentState;
import org.lwjgl.vulkan.VkPipelineColorBlendStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineDepthStencilStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineDynamicStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineInputAssemblyStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineMultisampleStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineRasterizationStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineRenderingCreateInfo;
import org.lwjgl.vulkan.VkPipelineShaderStageCreateInfo;
import org.lwjgl.vulkan.VkPipelineVertexInputDivisorStateCreateInfoEXT;
import org.lwjgl.vulkan.VkPipelineVertexInputStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineViewportStateCreateInfo;
import org.lwjgl.vulkan.VkShaderModuleCreateInfo;
import org.lwjgl.vulkan.VkVertexInputAttributeDescription;
import org.lwjgl.vulkan.VkVertexInputBindingDescription;
import org.lwjgl.vulkan.VkVertexInputBindingDivisorDescriptionEXT;

/**
 * A Flywheel graphics pipeline: shader modules and fixed state, built on demand for each pass it
 * draws in. Its blends are indexed by source color; a pass picks one for each of its attachments.
 */
public class VkGraphicsPipeline {
	private final String name;
	/**
	 * stages and modules are parallel arrays: modules[i] holds the code for stage bit stages[i],
	 * in the iteration order of the map passed in.
	 */
	private final int[] stages;
	private final long[] modules;
	private final List<VertexBuffer> buffers;
	private final List<AttribBinding> attributes;
	private final RenderPipeline state;
	private final VkDescriptorLayout layout;
	private final Blend[] blends;
	private final Subpass target;
	/**
	 * Pipelines built so far, by subpass. A record's equality compares its int[] components by
	 * reference, so a lookup matches only a Subpass holding the same array instances.
	 */
	private final Map<Subpass, Long> pipelines = new HashMap<>();

	/**
	 * @param stages SPIR-V by shader stage bit
	 * @param state  topology, polygon mode, culling and depth state
	 * @param target the dynamic-rendering attachments {@link #handle()} is built for
	 */
	public VkGraphicsPipeline(String name, Map<Integer, ByteBuffer> stages, List<VertexBuffer> buffers, List<AttribBinding> attributes,
			RenderPipeline state, VkDescriptorLayout layout, Blend[] blends, Subpass target) {
		this.name = name;
		this.buffers = buffers;
		this.attributes = attributes;
		this.state = state;
		this.layout = layout;
		this.blends = blends;
		this.target = target;
		this.stages = new int[stages.size()];
		this.modules = new long[stages.size()];
		try (var stack = MemoryStack.stackPush()) {
			// One out slot is reused for every module, so each handle is copied into modules
			// before the next create overwrites it.
			var out = stack.mallocLong(1);
			int i = 0;
			for (var stage : stages.entrySet()) {
				int result = vkCreateShaderModule(VkContext.vkDevice(), VkShaderModuleCreateInfo.calloc(stack).sType$Default().pCode(stage.getValue()), null, out);
				// When a module fails, delete runs before the result is checked. It releases the
				// modules made so far (slots not yet filled stay VK_NULL_HANDLE and are skipped)
				// and the layout.
				if (result != VK_SUCCESS) {
					delete();
				}
				VkCaps.checkPipelineResult(result, name + " shader module");
				this.stages[i] = stage.getKey();
				modules[i++] = out.get(0);
			}
		}
	}

	public static Blend noColorWrite() {
		// Blending off and a write mask of 0, so nothing is written to the attachment.
		return new Blend(false, 0, 0, 0, 0, 0, 0, 0);
	}

	/** Checks there is one blend per color attachment, no blending into an undefined one, and the depth format is one. */
	public static void requireAttachments(int[] colorFormats, Blend[] blends, int depthFormat) {
		if (colorFormats.length != blends.length) {
			throw new IllegalArgumentException(colorFormats.length + " color attachments but " + blends.length + " blends");
		}
		for (int i = 0; i < blends.length; i++) {
			// Only attachments with an undefined format are checked, and only for their write
			// mask; a defined format may take any blend.
			if (colorFormats[i] == VK_FORMAT_UNDEFINED && blends[i].writeMask() != 0) {
				throw new IllegalArgumentException("Color attachment " + i + " has no format but is written");
			}
		}
		// The accepted range is the contiguous VkFormat values from D16_UNORM to
		// D32_SFLOAT_S8_UINT: the depth, depth-stencil and stencil-only S8_UINT formats.
		// VK_FORMAT_UNDEFINED means there is no depth attachment.
		if (depthFormat != VK_FORMAT_UNDEFINED && (depthFormat < VK_FORMAT_D16_UNORM || depthFormat > VK_FORMAT_D32_SFLOAT_S8_UINT)) {
			throw new IllegalArgumentException("Not a depth format: " + depthFormat);
		}
	}

	public static VkPipelineColorBlendStateCreateInfo colorBlendState(MemoryStack stack, Blend[] blends) {
		// One attachment state per blend, in order, so the count equals the subpass's color
		// attachment count once requireAttachments has passed.
		var attachments = VkPipelineColorBlendAttachmentState.calloc(blends.length, stack);
		for (int i = 0; i < blends.length; i++) {
			var blend = blends[i];
			attachments.get(i).blendEnable(blend.enable())
					.srcColorBlendFactor(blend.srcColor()).dstColorBlendFactor(blend.dstColor()).colorBlendOp(blend.colorOp())
					.srcAlphaBlendFactor(blend.srcAlpha()).dstAlphaBlendFactor(blend.dstAlpha()).alphaBlendOp(blend.alphaOp())
					.colorWriteMask(blend.writeMask());
		}
		return VkPipelineColorBlendStateCreateInfo.calloc(stack).sType$Default().pAttachments(attachments);
	}

	/** One viewport and scissor, both dynamic. */
	public static VkPipelineViewportStateCreateInfo viewportState(MemoryStack stack) {
		// Only the counts are set here; the viewport and scissor themselves are supplied as
		// dynamic state when commands are recorded.
		return VkPipelineViewportStateCreateInfo.calloc(stack).sType$Default().viewportCount(1).scissorCount(1);
	}

	public static VkPipelineMultisampleStateCreateInfo multisampleState(MemoryStack stack) {
		return VkPipelineMultisampleStateCreateInfo.calloc(stack).sType$Default().rasterizationSamples(VK_SAMPLE_COUNT_1_BIT);
	}

	public static VkPipelineDynamicStateCreateInfo dynamicState(MemoryStack stack) {
		// Viewport and scissor are the only dynamic states, so all other state is fixed when the
		// pipeline is created.
		return VkPipelineDynamicStateCreateInfo.calloc(stack).sType$Default().pDynamicStates(stack.ints(VK_DYNAMIC_STATE_VIEWPORT, VK_DYNAMIC_STATE_SCISSOR));
	}

	/** The attachment formats of dynamic rendering; a depth format with stencil is the stencil format too. */
	public static VkPipelineRenderingCreateInfo renderingInfo(MemoryStack stack, int[] colorFormats, int depthFormat) {
		// For example, D24_UNORM_S8_UINT is given as both the depth and the stencil format, while
		// D32_SFLOAT gives UNDEFINED for stencil.
		return VkPipelineRenderingCreateInfo.calloc(stack).sType$Default()
				.colorAttachmentCount(colorFormats.length)
				.pColorAttachmentFormats(stack.ints(colorFormats))
				.depthAttachmentFormat(depthFormat)
				.stencilAttachmentFormat(VkContext.stencilFormat(depthFormat));
	}

	/** The pipeline layout its descriptors are pushed to. */
	public long pipelineLayout() {
		return layout.pipelineLayout();
	}

	/** The pipeline for dynamic rendering into its own target. */
	public long handle() {
		return subpassHandle(target);
	}

	/** The pipeline for the subpass (or dynamic rendering when its render pass is null), built on first use. */
	public long subpassHandle(Subpass subpass) {
		// The first call for a subpass creates and caches its pipeline; later calls return the
		// same handle until delete clears the map.
		var handle = pipelines.get(subpass);
		if (handle == null) {
			handle = create(subpass);
			pipelines.put(subpass, handle);
		}
		return handle;
	}

	private long create(Subpass subpass) {
		try (var stack = MemoryStack.stackPush()) {
			var stageInfo = VkPipelineShaderStageCreateInfo.calloc(stages.length, stack);
			boolean vertex = false;
			for (int i = 0; i < stages.length; i++) {
				// Every stage enters at main. vertex records whether a vertex shader is present,
				// which decides below whether vertex input is described.
				stageInfo.get(i).sType$Default().stage(stages[i]).module(modules[i]).pName(stack.UTF8("main"));
				vertex |= stages[i] == VK_SHADER_STAGE_VERTEX_BIT;
			}
			var colors = subpass.colorFormats();
			var attachmentBlends = new Blend[colors.length];
			for (int i = 0; i < colors.length; i++) {
				// Example: three color formats, sourceColors {1, 5} and two blends give attachment
				// 0 blends[1], attachment 1 noColorWrite because 5 is out of range, and attachment
				// 2 noColorWrite because sourceColors has no entry for it. An undefined format
				// also gets noColorWrite.
				int source = i < subpass.sourceColors().length ? subpass.sourceColors()[i] : -1;
				attachmentBlends[i] = colors[i] == VK_FORMAT_UNDEFINED || source < 0 || source >= blends.length ? noColorWrite() : blends[source];
			}
			// Undefined formats were given noColorWrite above and the counts match by
			// construction, so this check can fail only on the depth format.
			requireAttachments(colors, attachmentBlends, subpass.depthFormat());
			// Culling removes back faces, with clockwise winding treated as front; the line width
			// is fixed at 1.
			var rasterization = VkPipelineRasterizationStateCreateInfo.calloc(stack).sType$Default()
					.polygonMode(VulkanConst.toVk(state.getPolygonMode()))
					.cullMode(state.isCull() ? VK_CULL_MODE_BACK_BIT : VK_CULL_MODE_NONE)
					.frontFace(VK_FRONT_FACE_CLOCKWISE)
					.lineWidth(1f);
			// Left zeroed, the depth-stencil state has testing and writing off. It is filled in
			// only when the RenderPipeline has depth state and the subpass has a depth attachment.
			var depth = VkPipelineDepthStencilStateCreateInfo.calloc(stack).sType$Default();
			var depthState = state.getDepthStencilState();
			if (depthState != null && subpass.depthFormat() != VK_FORMAT_UNDEFINED) {
				depth.depthTestEnable(true).depthWriteEnable(depthState.writeDepth()).depthCompareOp(VulkanConst.toVk(depthState.depthTest()));
				// Depth bias is enabled only when either factor is nonzero; a constant of 0 and a
				// slope of 0 leave it off.
				rasterization.depthBiasEnable(depthState.depthBiasConstant() != 0f || depthState.depthBiasScaleFactor() != 0f)
						.depthBiasConstantFactor(depthState.depthBiasConstant())
						.depthBiasSlopeFactor(depthState.depthBiasScaleFactor());
			}
			var pipelineInfo = VkGraphicsPipelineCreateInfo.calloc(1, stack);
			pipelineInfo.get(0).sType$Default()
					.pStages(stageInfo)
					.pRasterizationState(rasterization)
					.pDepthStencilState(depth)
					.pColorBlendState(colorBlendState(stack, attachmentBlends))
					.pViewportState(viewportState(stack))
					.pMultisampleState(multisampleState(stack))
					.pDynamicState(dynamicState(stack))
					.layout(layout.pipelineLayout());
			// Pipelines with no vertex stage, such as mesh pipelines, get no vertex input or input
			// assembly state.
			if (vertex) {
				pipelineInfo.get(0).pVertexInputState(vertexInput(stack)).pInputAssemblyState(VkPipelineInputAssemblyStateCreateInfo.calloc(stack)
						.sType$Default().topology(VulkanConst.toVk(state.getPrimitiveTopology())));
			}
			// A real render pass fixes the attachments. Otherwise the formats are chained on as
			// VkPipelineRenderingCreateInfo for dynamic rendering.
			if (subpass.renderPass() != VK_NULL_HANDLE) {
				pipelineInfo.get(0).renderPass(subpass.renderPass()).subpass(subpass.subpass());
			} else {
				pipelineInfo.get(0).pNext(renderingInfo(stack, colors, subpass.depthFormat()).address());
			}
			var out = stack.callocLong(1);
			// Created through VkPipelineCaches' cache; a handle of VK_NULL_HANDLE, when the cache
			// was never initialized, means no cache. name labels any error.
			VkCaps.checkPipelineResult(vkCreateGraphicsPipelines(VkContext.vkDevice(), VkPipelineCaches.handle(), pipelineInfo, null, out), name);
			return out.get(0);
		}
	}

	private VkPipelineVertexInputStateCreateInfo vertexInput(MemoryStack stack) {
		var bindings = VkVertexInputBindingDescription.calloc(buffers.size(), stack);
		var divisors = VkVertexInputBindingDivisorDescriptionEXT.calloc(buffers.size(), stack);
		for (int i = 0; i < buffers.size(); i++) {
			var buffer = buffers.get(i);
			// A step rate above 0 makes the binding advance per instance; a rate of 0 advances it
			// per vertex.
			bindings.get(i).binding(buffer.bufferSlot()).stride(buffer.stride())
					.inputRate(buffer.stepRate() > 0 ? VK_VERTEX_INPUT_RATE_INSTANCE : VK_VERTEX_INPUT_RATE_VERTEX);
			// Only rates above 1 need a divisor entry. Example: step rates 0, 1 and 4 give vertex,
			// instance and instance rates, and a single divisor of 4 for the third binding.
			if (buffer.stepRate() > 1) {
				// get() with no index advances the buffer's position, so divisor entries are
				// packed from the start.
				divisors.get().binding(buffer.bufferSlot()).divisor(buffer.stepRate());
			}
		}
		// flip limits the buffer to the entries written, so the count passed to Vulkan is right
		// and hasRemaining is true only when some binding has a divisor.
		divisors.flip();
		var attributeInfo = VkVertexInputAttributeDescription.calloc(attributes.size(), stack);
		for (int i = 0; i < attributes.size(); i++) {
			var attribute = attributes.get(i);
			attributeInfo.get(i).location(attribute.location()).binding(attribute.bufferSlot()).offset(attribute.offset())
					.format(VulkanConst.toVk(attribute.format()));
		}
		var input = VkPipelineVertexInputStateCreateInfo.calloc(stack).sType$Default()
				.pVertexBindingDescriptions(bindings)
				.pVertexAttributeDescriptions(attributeInfo);
		if (divisors.hasRemaining()) {
			input.pNext(VkPipelineVertexInputDivisorStateCreateInfoEXT.calloc(stack).sType$Default().pVertexBindingDivisors(divisors).address());
		}
		VkCaps.requireVertexInput(input);
		return input;
	}

	/** Destroys the pipelines, modules and layout once no submitted commands use them. */
	public void delete() {
		// The handles are copied out before the map is cleared, so the deferred destroy still
		// holds them.
		var handles = pipelines.values().stream().mapToLong(Long::longValue).toArray();
		pipelines.clear();
		// The modules are cloned for the lambda. Entries still at VK_NULL_HANDLE, left by a
		// constructor that failed partway, are skipped below.
		var shaderModules = modules.clone();
		VkContext.deferDestroy(() -> {
			var device = VkContext.vkDevice();
			for (long pipeline : handles) {
				vkDestroyPipeline(device, pipeline, null);
			}
			for (long module : shaderModules) {
				if (module != VK_NULL_HANDLE) {
					vkDestroyShaderModule(device, module, null);
				}
			}
		});
		// The layout is deleted along with the pipeline, so it must not be shared with another
		// pipeline that is still in use.
		layout.delete();
	}

	/** Blend factors and ops are VkBlendFactor and VkBlendOp, writeMask VkColorComponentFlags. */
	public record Blend(boolean enable, int srcColor, int dstColor, int colorOp, int srcAlpha, int dstAlpha, int alphaOp, int writeMask) {
	}

	/**
	 * A subpass of a render pass, or dynamic rendering when renderPass is null; attachment i takes the
	 * pipeline's blend sourceColors[i], and writes nothing when that is out of range.
	 */
	public record Subpass(long renderPass, int subpass, int depthFormat, int[] colorFormats, int[] sourceColors) {
	}
}
