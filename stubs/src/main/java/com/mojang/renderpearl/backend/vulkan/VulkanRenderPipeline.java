// Stand-in for renderpearl's VulkanRenderPipeline: a pipeline's Vulkan graphics pipelines for dynamic rendering (with a depth attachment, without, and with depth and stencil), its layout with a push-descriptor set, and its shader modules.
package com.mojang.renderpearl.backend.vulkan;

import static org.lwjgl.system.MemoryStack.stackPush;
import static org.lwjgl.vulkan.VK10.*;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.backend.api.BackendRenderPipeline;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;

import java.nio.LongBuffer;
import java.util.List;
import java.util.Map;

import org.lwjgl.vulkan.KHRPushDescriptor;
import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkDescriptorSetLayoutBinding;
import org.lwjgl.vulkan.VkDescriptorSetLayoutCreateInfo;
import org.lwjgl.vulkan.VkGraphicsPipelineCreateInfo;
import org.lwjgl.vulkan.VkPipelineColorBlendAttachmentState;
import org.lwjgl.vulkan.VkPipelineColorBlendStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineDepthStencilStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineDynamicStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineInputAssemblyStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineLayoutCreateInfo;
import org.lwjgl.vulkan.VkPipelineMultisampleStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineRasterizationStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineRenderingCreateInfo;
import org.lwjgl.vulkan.VkPipelineShaderStageCreateInfo;
import org.lwjgl.vulkan.VkPipelineVertexInputDivisorStateCreateInfoEXT;
import org.lwjgl.vulkan.VkPipelineVertexInputStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineViewportStateCreateInfo;
import org.lwjgl.vulkan.VkPushConstantRange;
import org.lwjgl.vulkan.VkShaderModuleCreateInfo;
import org.lwjgl.vulkan.VkVertexInputAttributeDescription;
import org.lwjgl.vulkan.VkVertexInputBindingDescription;
import org.lwjgl.vulkan.VkVertexInputBindingDivisorDescriptionEXT;

public class VulkanRenderPipeline implements BackendRenderPipeline {
	private final VulkanDevice device;
	private final long withDepthPipeline;
	private final long withoutDepthPipeline;
	private final long pipelineLayout;
	private final long descriptorSetLayout;
	private final long withDepthStencilPipeline;
	private final LongList shaderModules;
	/** The depth-stencil pipeline compile made (freed here even when someone installs another in its place). */
	private final long createdStencilPipeline;
	private Map<String, GpuFormat> texelBufferFormats = Map.of();

	/**
	 * Pipelines made elsewhere, owned from now on, with their layouts and shader modules; either
	 * pipeline may be 0 when the other stands in for it. Uniform i of the list is at binding i.
	 */
	public VulkanRenderPipeline(VulkanDevice device, long withDepthPipeline, long withoutDepthPipeline, long pipelineLayout,
			long descriptorSetLayout, LongList shaderModules, List<BindGroupLayout.UniformDescription> uniforms) {
		this(device, withDepthPipeline, withoutDepthPipeline, 0, pipelineLayout, descriptorSetLayout, shaderModules);
	}

	private VulkanRenderPipeline(VulkanDevice device, long withDepthPipeline, long withoutDepthPipeline, long withDepthStencilPipeline,
			long pipelineLayout, long descriptorSetLayout, LongList shaderModules) {
		this.device = device;
		this.withDepthPipeline = withDepthPipeline;
		this.withoutDepthPipeline = withoutDepthPipeline;
		this.withDepthStencilPipeline = withDepthStencilPipeline;
		this.createdStencilPipeline = withDepthStencilPipeline;
		this.pipelineLayout = pipelineLayout;
		this.descriptorSetLayout = descriptorSetLayout;
		this.shaderModules = shaderModules;
	}

	/**
	 * Makes the layout (one push-descriptor set, uniform i at binding i, and the push-constant
	 * range), the shader modules and the pipelines: for the info's depth format, for no depth
	 * attachment, and for its stencil format when it names one.
	 */
	public static VulkanRenderPipeline compile(VulkanDevice device, BackendRenderPipeline.CreateInfo info) {
		var vk = device.vkDevice();
		var modules = new LongArrayList();
		long setLayout = 0;
		long layout = 0;
		long withDepth = 0;
		long withoutDepth = 0;
		long withStencil = 0;
		try (var stack = stackPush()) {
			LongBuffer handle = stack.mallocLong(1);
			var bindings = VkDescriptorSetLayoutBinding.calloc(info.uniforms().size(), stack);
			for (int i = 0; i < info.uniforms().size(); i++) {
				bindings.get(i).binding(i).descriptorCount(1).stageFlags(VK_SHADER_STAGE_ALL_GRAPHICS).descriptorType(switch (info.uniforms().get(i).type()) {
					case UNIFORM_BUFFER -> VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER;
					case COMBINED_IMAGE_SAMPLER -> VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER;
					case TEXEL_BUFFER -> VK_DESCRIPTOR_TYPE_UNIFORM_TEXEL_BUFFER;
				});
			}
			VulkanDevice.check(vkCreateDescriptorSetLayout(vk, VkDescriptorSetLayoutCreateInfo.calloc(stack).sType$Default()
					.flags(KHRPushDescriptor.VK_DESCRIPTOR_SET_LAYOUT_CREATE_PUSH_DESCRIPTOR_BIT_KHR)
					.pBindings(bindings), null, handle), "vkCreateDescriptorSetLayout");
			setLayout = handle.get(0);
			var layoutInfo = VkPipelineLayoutCreateInfo.calloc(stack).sType$Default().pSetLayouts(stack.longs(setLayout));
			if (info.pushConstantSize() > 0) {
				layoutInfo.pPushConstantRanges(VkPushConstantRange.calloc(1, stack).stageFlags(VK_SHADER_STAGE_ALL_GRAPHICS).size(info.pushConstantSize()));
			}
			VulkanDevice.check(vkCreatePipelineLayout(vk, layoutInfo, null, handle), "vkCreatePipelineLayout");
			layout = handle.get(0);

			var stages = VkPipelineShaderStageCreateInfo.calloc(info.shaders().size(), stack);
			for (var entry : info.shaders().entrySet()) {
				VulkanDevice.check(vkCreateShaderModule(vk, VkShaderModuleCreateInfo.calloc(stack).sType$Default().pCode(entry.getValue().spv()), null,
						handle), "vkCreateShaderModule");
				modules.add(handle.get(0));
				stages.get().sType$Default().stage(VulkanConst.toVk(entry.getKey())).module(handle.get(0)).pName(stack.UTF8("main"));
			}
			stages.flip();

			var buffers = VkVertexInputBindingDescription.calloc(info.vertexBuffers().size(), stack);
			var divisors = VkVertexInputBindingDivisorDescriptionEXT.calloc(info.vertexBuffers().size(), stack);
			for (var buffer : info.vertexBuffers()) {
				buffers.get().binding(buffer.bufferSlot()).stride(buffer.stride())
						.inputRate(buffer.stepRate() > 0 ? VK_VERTEX_INPUT_RATE_INSTANCE : VK_VERTEX_INPUT_RATE_VERTEX);
				if (buffer.stepRate() > 1) {
					if (!device.hasVertexDivisor()) {
						throw new IllegalStateException(info.label() + " steps a vertex buffer every " + buffer.stepRate() + " instances without VK_EXT_vertex_attribute_divisor");
					}
					divisors.get().binding(buffer.bufferSlot()).divisor(buffer.stepRate());
				}
			}
			var attributes = VkVertexInputAttributeDescription.calloc(info.attributes().size(), stack);
			for (var attribute : info.attributes()) {
				attributes.get().location(attribute.location()).binding(attribute.bufferSlot()).offset(attribute.offset())
						.format(VulkanConst.toVk(attribute.format()));
			}
			var vertexInput = VkPipelineVertexInputStateCreateInfo.calloc(stack).sType$Default()
					.pVertexBindingDescriptions(buffers.flip())
					.pVertexAttributeDescriptions(attributes.flip());
			if (divisors.flip().remaining() > 0) {
				vertexInput.pNext(VkPipelineVertexInputDivisorStateCreateInfoEXT.calloc(stack).sType$Default().pVertexBindingDivisors(divisors).address());
			}

			var depthState = info.depthStencil();
			var rasterization = VkPipelineRasterizationStateCreateInfo.calloc(stack).sType$Default()
					.polygonMode(VulkanConst.toVk(info.polygonMode()))
					.cullMode(info.cull() ? VK_CULL_MODE_BACK_BIT : VK_CULL_MODE_NONE)
					.frontFace(VK_FRONT_FACE_CLOCKWISE)
					.lineWidth(1.0F);
			var depthStencil = VkPipelineDepthStencilStateCreateInfo.calloc(stack).sType$Default();
			var targets = info.colorTargets();
			var formats = stack.mallocInt(targets.size());
			var blends = VkPipelineColorBlendAttachmentState.calloc(targets.size(), stack);
			for (int i = 0; i < targets.size(); i++) {
				var target = targets.get(i);
				formats.put(i, target == null ? VK_FORMAT_UNDEFINED : VulkanConst.toVk(target.format()));
				if (target == null) {
					continue;
				}
				var blend = blends.get(i).colorWriteMask(VulkanConst.toVk(target));
				target.blendFunction().ifPresent(function -> blend.blendEnable(true)
						.srcColorBlendFactor(VulkanConst.toVk(function.color().sourceFactor()))
						.dstColorBlendFactor(VulkanConst.toVk(function.color().destFactor()))
						.colorBlendOp(VulkanConst.toVk(function.color().op()))
						.srcAlphaBlendFactor(VulkanConst.toVk(function.alpha().sourceFactor()))
						.dstAlphaBlendFactor(VulkanConst.toVk(function.alpha().destFactor()))
						.alphaBlendOp(VulkanConst.toVk(function.alpha().op())));
			}
			var rendering = VkPipelineRenderingCreateInfo.calloc(stack).sType$Default()
					.colorAttachmentCount(targets.size())
					.pColorAttachmentFormats(formats);
			var create = VkGraphicsPipelineCreateInfo.calloc(1, stack);
			create.get(0).sType$Default()
					.pNext(rendering.address())
					.pStages(stages)
					.pVertexInputState(vertexInput)
					.pInputAssemblyState(VkPipelineInputAssemblyStateCreateInfo.calloc(stack).sType$Default().topology(VulkanConst.toVk(info.topology())))
					.pViewportState(VkPipelineViewportStateCreateInfo.calloc(stack).sType$Default().viewportCount(1).scissorCount(1))
					.pRasterizationState(rasterization)
					.pMultisampleState(VkPipelineMultisampleStateCreateInfo.calloc(stack).sType$Default().rasterizationSamples(VK_SAMPLE_COUNT_1_BIT))
					.pDepthStencilState(depthStencil)
					.pColorBlendState(VkPipelineColorBlendStateCreateInfo.calloc(stack).sType$Default().pAttachments(blends))
					.pDynamicState(VkPipelineDynamicStateCreateInfo.calloc(stack).sType$Default()
							.pDynamicStates(stack.ints(VK_DYNAMIC_STATE_VIEWPORT, VK_DYNAMIC_STATE_SCISSOR)))
					.layout(layout);

			// With a depth attachment: the pipeline's depth test, write and bias (none without a depth state).
			if (depthState != null) {
				depthStencil.depthTestEnable(true).depthWriteEnable(depthState.writeDepth()).depthCompareOp(VulkanConst.toVk(depthState.depthTest()));
				rasterization.depthBiasEnable(depthState.depthBiasConstant() != 0.0F || depthState.depthBiasScaleFactor() != 0.0F)
						.depthBiasConstantFactor(depthState.depthBiasConstant())
						.depthBiasSlopeFactor(depthState.depthBiasScaleFactor());
			}
			rendering.depthAttachmentFormat(VulkanConst.toVk(info.depthFormat()));
			handle.put(0, VK_NULL_HANDLE);
			VulkanDevice.check(VK12.vkCreateGraphicsPipelines(vk, VK_NULL_HANDLE, create, null, handle), "vkCreateGraphicsPipelines " + info.label());
			withDepth = handle.get(0);

			// Without one: no depth test or write.
			depthStencil.depthTestEnable(false).depthWriteEnable(false);
			rasterization.depthBiasEnable(false);
			rendering.depthAttachmentFormat(VK_FORMAT_UNDEFINED);
			handle.put(0, VK_NULL_HANDLE);
			VulkanDevice.check(VK12.vkCreateGraphicsPipelines(vk, VK_NULL_HANDLE, create, null, handle), "vkCreateGraphicsPipelines " + info.label());
			withoutDepth = handle.get(0);

			// With a depth and stencil attachment of the stencil format: the depth state again, stencil untouched.
			if (info.stencilFormat() != null) {
				if (depthState != null) {
					depthStencil.depthTestEnable(true).depthWriteEnable(depthState.writeDepth());
					rasterization.depthBiasEnable(depthState.depthBiasConstant() != 0.0F || depthState.depthBiasScaleFactor() != 0.0F);
				}
				rendering.depthAttachmentFormat(VulkanConst.toVk(info.stencilFormat())).stencilAttachmentFormat(VulkanConst.toVk(info.stencilFormat()));
				handle.put(0, VK_NULL_HANDLE);
				VulkanDevice.check(VK12.vkCreateGraphicsPipelines(vk, VK_NULL_HANDLE, create, null, handle), "vkCreateGraphicsPipelines " + info.label());
				withStencil = handle.get(0);
			}
			var pipeline = new VulkanRenderPipeline(device, withDepth, withoutDepth, withStencil, layout, setLayout, modules);
			pipeline.texelBufferFormats = info.texelBufferFormats();
			return pipeline;
		} catch (RuntimeException e) {
			for (long made : new long[] {withDepth, withoutDepth, withStencil}) {
				if (made != 0) {
					vkDestroyPipeline(vk, made, null);
				}
			}
			destroyLayouts(vk, layout, setLayout, modules);
			throw e;
		}
	}

	private static void destroyLayouts(org.lwjgl.vulkan.VkDevice vk, long layout, long setLayout, LongList modules) {
		if (layout != 0) {
			vkDestroyPipelineLayout(vk, layout, null);
		}
		if (setLayout != 0) {
			vkDestroyDescriptorSetLayout(vk, setLayout, null);
		}
		for (int i = 0; i < modules.size(); i++) {
			vkDestroyShaderModule(vk, modules.getLong(i), null);
		}
		modules.clear();
	}

	/** The pipeline for a pass with a depth attachment (the depthless one when there is none). */
	long depthPipeline() {
		return withDepthPipeline != 0 ? withDepthPipeline : withoutDepthPipeline;
	}

	/** The pipeline for a pass without a depth attachment (the depth one when there is none). */
	long depthlessPipeline() {
		return withoutDepthPipeline != 0 ? withoutDepthPipeline : withDepthPipeline;
	}

	/** The pipeline for a pass whose depth attachment has stencil, 0 when there is none. */
	long stencilPipeline() {
		return withDepthStencilPipeline;
	}

	long pipelineLayout() {
		return pipelineLayout;
	}

	/** The VkFormat a texel buffer uniform is read in (R32_UINT unless its shader said otherwise). */
	int texelBufferFormat(String name) {
		return VulkanConst.toVk(texelBufferFormats.getOrDefault(name, GpuFormat.R32_UINT));
	}

	/** Frees the pipelines, the layouts and the shader modules. */
	@Override
	public void destroy() {
		var vk = device.vkDevice();
		for (long made : new long[] {withDepthPipeline, withoutDepthPipeline, createdStencilPipeline}) {
			if (made != 0) {
				vkDestroyPipeline(vk, made, null);
			}
		}
		destroyLayouts(vk, pipelineLayout, descriptorSetLayout, shaderModules);
	}
}
