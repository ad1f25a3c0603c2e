/*
 * Turns a Renderpearl pipeline description plus shader source into a native Vulkan graphics
 * pipeline. The stage compiler supplies SPIR-V per stage, descriptor bindings, push-constant size,
 * vertex buffers and attributes. This code creates the shader modules and descriptor layout, fills
 * the fixed-function create-info structs on the memory stack, and creates the pipeline. It then
 * hands the raw handles to the statically registered BackendFactory and wraps the result in a
 * FrontendRenderPipeline. A factory must be registered before compile runs, and any failure
 * destroys whatever Vulkan objects were made so far before rethrowing.
 */
package dev.engine_room.flywheel.backend.compile;

import static dev.engine_room.flywheel.backend.vk.VkCaps.checkPipelineResult;
import static dev.engine_room.flywheel.backend.vk.VkCaps.requireVertexInput;
import static dev.engine_room.flywheel.backend.vk.VkContext.vkDevice;
import static org.lwjgl.vulkan.VK10.VK_CULL_MODE_BACK_BIT;
import static org.lwjgl.vulkan.VK10.VK_CULL_MODE_NONE;
import static org.lwjgl.vulkan.VK10.VK_FORMAT_UNDEFINED;
import static org.lwjgl.vulkan.VK10.VK_FRONT_FACE_CLOCKWISE;
import static org.lwjgl.vulkan.VK10.VK_NULL_HANDLE;
import static org.lwjgl.vulkan.VK10.VK_SHADER_STAGE_ALL;
import static org.lwjgl.vulkan.VK10.VK_VERTEX_INPUT_RATE_INSTANCE;
import static org.lwjgl.vulkan.VK10.VK_VERTEX_INPUT_RATE_VERTEX;
import static org.lwjgl.vulkan.VK10.vkCreateGraphicsPipelines;
import static org.lwjgl.vulkan.VK10.vkCreateShaderModule;
import static org.lwjgl.vulkan.VK10.vkDestroyPipeline;
import static org.lwjgl.vulkan.VK10.vkDestroyShaderModule;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.backend.vulkan.VulkanConst;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPipeline;
import com.mojang.renderpearl.frontend.FrontendRenderPipeline;

import dev.engine_room.flywheel.backend.vk.VkContext;
import dev.engine_room.flywheel.backend.vk.VkPipelineCaches;
import dev.engine_room.flywheel.backend.vk.descriptor.VkDescriptorLayout;
import dev.engine_room.flywheel.backend.vk.shader.VkGraphicsPipeline;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkGraphicsPipelineCreateInfo;
import org.lwjgl.vulkan.VkPipelineDepthStencilStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineInputAssemblyStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineRasterizationStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineShaderStageCreateInfo;
import org.lwjgl.vulkan.VkPipelineVertexInputDivisorStateCreateInfoEXT;
import org.lwjgl.vulkan.VkPipelineVertexInputStateCreateInfo;
import org.lwjgl.vulkan.VkShaderModuleCreateInfo;
import org.lwjgl.vulkan.VkVertexInputAttributeDescription;
import org.lwjgl.vulkan.VkVertexInputBindingDescription;
import org.lwjgl.vulkan.VkVertexInputBindingDivisorDescriptionEXT;

/// Composes Flywheel stage modules into one Renderpearl backend-pipeline implementation for producer-owned routes.
public final class VkNativeFrontendCompiler implements AutoCloseable {
	/**
	 * Shared by every compiler instance; compile calls create on it unconditionally and
	 * configureStencil when the base pipeline has depth-stencil state, so a null here fails
	 * compilation.
	 */
	private static BackendFactory backendFactory;

	/**
	 * Owned by this instance and released by close; its per-call results are closed separately at
	 * the end of each compile.
	 */
	private final VkNativePipelineCompiler stages = new VkNativePipelineCompiler();

	/// Installs the backend factory callbacks.
	public static void registerBackendFactory(BackendFactory factory) {
		backendFactory = factory;
	}

	/**
	 * Rejects inconsistent attachment setups up front, then builds the pipeline; on success the
	 * returned pipeline's backend holds the created pipeline, modules and layout handles.
	 */
	public CompiledPipeline compile(
			RenderPipeline base,
			ShaderSource source,
			Map<String, VkNativePipelineCompiler.EngineBinding> engineBindings,
			VkNativePipelineCompiler.Compatibility compatibility
	) {
		// An undefined depth format marks the target as having no depth attachment.
		var depthless = compatibility.depthFormat() == VK_FORMAT_UNDEFINED;
		// A depthless target is only accepted with dynamic rendering and no depth-stencil state;
		// for example a non-null render pass with an undefined depth format throws here.
		if (depthless && (compatibility.renderPass() != VK_NULL_HANDLE || base.getDepthStencilState() != null)) {
			throw new IllegalArgumentException("Native Vulkan producer compatibility requires its actual depth attachment format");
		}
		// Subpass indices only exist inside a render pass, so dynamic rendering must use 0.
		if (compatibility.renderPass() == VK_NULL_HANDLE && compatibility.subpass() != 0) {
			throw new IllegalArgumentException("Dynamic rendering has no numbered subpasses");
		}
		// Declared outside the try so the catch block can destroy whatever was created before a
		// failure.
		VkDescriptorLayout descriptorLayout = null;
		long pipeline = VK_NULL_HANDLE;
		var shaderModules = new LongArrayList();
		// Both resources close when the try exits, on success or failure, so stack-allocated
		// create-info structs live only for this call.
		try (var sources = stages.compile(base, source, engineBindings); var stack = MemoryStack.stackPush()) {
			// With no push constants the range gets no stage flags; otherwise every stage may read
			// it.
			var pushStageFlags = sources.pushConstantSize() == 0 ? 0 : VK_SHADER_STAGE_ALL;
			descriptorLayout = new VkDescriptorLayout(
					sources.descriptorBindings(),
					sources.pushConstantSize(),
					pushStageFlags,
					false,
					false
			);
			// One-slot output buffer reused for each shader module handle and later for the
			// pipeline handle.
			var handle = stack.callocLong(1);
			var stageCreate = VkPipelineShaderStageCreateInfo.calloc(sources.shaders().size(), stack);
			int stageIndex = 0;
			// The module is recorded in shaderModules right after creation, so a failure on a
			// later stage still lets the catch destroy earlier modules.
			for (var entry : sources.shaders().entrySet()) {
				var moduleCreate = VkShaderModuleCreateInfo.calloc(stack)
						.sType$Default()
						.pCode(entry.getValue().spv());
				checkPipelineResult(vkCreateShaderModule(vkDevice(), moduleCreate, null, handle), "native producer shader module");
				long module = handle.get(0);
				shaderModules.add(module);
				// Every stage uses the entry point named main.
				stageCreate.get(stageIndex++)
						.sType$Default()
						.stage(VulkanConst.toVk(entry.getKey()))
						.module(module)
						.pName(stack.UTF8("main"));
			}

			var bindings = VkVertexInputBindingDescription.calloc(sources.vertexBuffers().size(), stack);
			// Sized for the worst case where every buffer is per-instance; only buffers with a
			// positive step rate are written.
			var divisorBindings = VkVertexInputBindingDivisorDescriptionEXT.calloc(sources.vertexBuffers().size(), stack);
			int divisorCount = 0;
			for (int i = 0; i < bindings.capacity(); i++) {
				var buffer = sources.vertexBuffers().get(i);
				bindings.get(i)
						.binding(buffer.bufferSlot())
						.stride(buffer.stride())
						.inputRate(buffer.stepRate() > 0 ? VK_VERTEX_INPUT_RATE_INSTANCE : VK_VERTEX_INPUT_RATE_VERTEX);
				// Example: step rates 0, 1 and 4 give input rates vertex, instance, instance and
				// two divisor entries with divisors 1 and 4.
				if (buffer.stepRate() > 0) {
					divisorBindings.get(divisorCount++)
							.binding(buffer.bufferSlot())
							.divisor(buffer.stepRate());
				}
			}
			// Trims the buffer so the divisor count given to Vulkan equals the entries actually
			// written.
			divisorBindings.limit(divisorCount);
			var attributes = VkVertexInputAttributeDescription.calloc(sources.attributes().size(), stack);
			for (int i = 0; i < attributes.capacity(); i++) {
				var attribute = sources.attributes().get(i);
				attributes.get(i)
						.location(attribute.location())
						.binding(attribute.bufferSlot())
						.offset(attribute.offset())
						.format(VulkanConst.toVk(attribute.format()));
			}
			var vertexInput = VkPipelineVertexInputStateCreateInfo.calloc(stack)
					.sType$Default()
					.pVertexBindingDescriptions(bindings)
					.pVertexAttributeDescriptions(attributes);
			// The divisor extension struct is chained only when at least one buffer steps per
			// instance.
			if (divisorCount != 0) {
				vertexInput.pNext(VkPipelineVertexInputDivisorStateCreateInfoEXT.calloc(stack)
						.sType$Default()
						.pVertexBindingDivisors(divisorBindings)
						.address());
			}
			requireVertexInput(vertexInput);

			var inputAssembly = VkPipelineInputAssemblyStateCreateInfo.calloc(stack)
					.sType$Default()
					.topology(VulkanConst.toVk(base.getPrimitiveTopology()));
			// Culling removes back faces, with clockwise winding treated as front-facing; line
			// width stays fixed at 1.
			var rasterization = VkPipelineRasterizationStateCreateInfo.calloc(stack)
					.sType$Default()
					.polygonMode(VulkanConst.toVk(base.getPolygonMode()))
					.cullMode(base.isCull() ? VK_CULL_MODE_BACK_BIT : VK_CULL_MODE_NONE)
					.frontFace(VK_FRONT_FACE_CLOCKWISE)
					.lineWidth(1f);
			// Zeroed by calloc, so with no depth-stencil state depth testing and writing stay
			// disabled.
			var depthStencil = VkPipelineDepthStencilStateCreateInfo.calloc(stack).sType$Default();
			var nativeDepthStencil = base.getDepthStencilState();
			if (nativeDepthStencil != null) {
				// Depth bias is switched on only if either factor is non-zero; constant 0 and
				// scale 0 leave it off.
				rasterization.depthBiasEnable(nativeDepthStencil.depthBiasConstant() != 0f || nativeDepthStencil.depthBiasScaleFactor() != 0f)
						.depthBiasConstantFactor(nativeDepthStencil.depthBiasConstant())
						.depthBiasSlopeFactor(nativeDepthStencil.depthBiasScaleFactor());
				depthStencil.depthTestEnable(true)
						.depthWriteEnable(nativeDepthStencil.writeDepth())
						.depthCompareOp(VulkanConst.toVk(nativeDepthStencil.depthTest()));
				// Stencil settings are filled in by the registered factory rather than here.
				backendFactory.configureStencil(nativeDepthStencil, depthStencil);
			}

			var colorBlends = new VkGraphicsPipeline.Blend[compatibility.colorTargets().size()];
			var colorFormats = new int[compatibility.colorTargets().size()];
			for (int i = 0; i < compatibility.colorTargets().size(); i++) {
				var target = compatibility.colorTargets().get(i);
				// A null colour target maps to an undefined format and a blend state that writes
				// no colour.
				colorFormats[i] = target == null ? VK_FORMAT_UNDEFINED : VulkanConst.toVk(target.format());
				colorBlends[i] = blend(target);
			}
			VkGraphicsPipeline.requireAttachments(colorFormats, colorBlends, compatibility.depthFormat());
			var create = VkGraphicsPipelineCreateInfo.calloc(1, stack);
			create.get(0).sType$Default()
					.pStages(stageCreate)
					.pVertexInputState(vertexInput)
					.pInputAssemblyState(inputAssembly)
					.pRasterizationState(rasterization)
					.pDepthStencilState(depthStencil)
					.pColorBlendState(VkGraphicsPipeline.colorBlendState(stack, colorBlends))
					.pViewportState(VkGraphicsPipeline.viewportState(stack))
					.pMultisampleState(VkGraphicsPipeline.multisampleState(stack))
					.pDynamicState(VkGraphicsPipeline.dynamicState(stack))
					.layout(descriptorLayout.pipelineLayout());
			// A render pass selects classic render-pass mode; otherwise attachment formats are
			// chained through pNext for dynamic rendering.
			if (compatibility.renderPass() != VK_NULL_HANDLE) {
				create.get(0).renderPass(compatibility.renderPass()).subpass(compatibility.subpass());
			} else {
				create.get(0).pNext(VkGraphicsPipeline.renderingInfo(stack, colorFormats, compatibility.depthFormat()).address());
			}
			// Clears the slot, which still holds the last shader module handle, so a failed
			// creation that writes nothing cannot make the catch destroy that module as a
			// pipeline.
			handle.put(0, VK_NULL_HANDLE);
			int result = vkCreateGraphicsPipelines(vkDevice(), VkPipelineCaches.handle(), create, null, handle);
			pipeline = handle.get(0);
			// Checked only after reading the handle, so a failing result still lets the catch
			// destroy any pipeline that was written.
			checkPipelineResult(result, "native Vulkan producer pipeline " + base.getLocation());

			// Only depth formats that carry a stencil aspect get the pipeline in the stencil slot.
			long stencilPipeline = VkContext.stencilFormat(compatibility.depthFormat()) == VK_FORMAT_UNDEFINED
					? VK_NULL_HANDLE : pipeline;
			// A depthless target passes the pipeline in the depthless slot, otherwise in the
			// regular slot; the stencil slot repeats it only for formats with a stencil aspect.
			var backend = backendFactory.create(
					VkContext.device(),
					stencilPipeline,
					depthless ? VK_NULL_HANDLE : pipeline,
					depthless ? pipeline : VK_NULL_HANDLE,
					descriptorLayout.pipelineLayout(),
					descriptorLayout.setLayout(),
					shaderModules,
					sources.nativeUniforms()
			);
			// Vertex format bindings are copied into an unmodifiable list detached from the base
			// pipeline's own list.
			var frontend = new FrontendRenderPipeline(
					base.getLocation().toString(),
					backend,
					Collections.unmodifiableList(new ArrayList<>(base.getVertexFormatBindings())),
					sources.nativeUniformIndices(),
					sources.nativeUniforms(),
					compatibility.colorTargets(),
					base.wantsDepthTexture(),
					sources.pushConstantSize()
			);
			return new CompiledPipeline(frontend, backend, descriptorLayout.pipelineLayout(), sources.engineResources());
		} catch (RuntimeException | Error e) {
			// Cleanup runs for runtime exceptions and errors alike, then rethrows the original
			// throwable unchanged.
			if (pipeline != VK_NULL_HANDLE) {
				vkDestroyPipeline(vkDevice(), pipeline, null);
			}
			for (long module : shaderModules) {
				vkDestroyShaderModule(vkDevice(), module, null);
			}
			if (descriptorLayout != null) {
				descriptorLayout.delete();
			}
			throw e;
		}
	}

	/**
	 * Null targets write nothing; targets without a blend function keep their write mask with
	 * blending off; otherwise colour and alpha factors and ops are converted separately.
	 */
	private static VkGraphicsPipeline.Blend blend(@Nullable ColorTargetState target) {
		if (target == null) {
			return VkGraphicsPipeline.noColorWrite();
		}
		int mask = VulkanConst.toVk(target);
		if (target.blendFunction().isEmpty()) {
			return new VkGraphicsPipeline.Blend(false, 0, 0, 0, 0, 0, 0, mask);
		}
		BlendFunction function = target.blendFunction().get();
		return new VkGraphicsPipeline.Blend(
				true,
				VulkanConst.toVk(function.color().sourceFactor()),
				VulkanConst.toVk(function.color().destFactor()),
				VulkanConst.toVk(function.color().op()),
				VulkanConst.toVk(function.alpha().sourceFactor()),
				VulkanConst.toVk(function.alpha().destFactor()),
				VulkanConst.toVk(function.alpha().op()),
				mask
		);
	}

	@Override
	public void close() {
		// Only the stage compiler is released; pipelines already returned are owned by their
		// CompiledPipeline values.
		stages.close();
	}

	/// Creates the backend pipeline wrapper and configures stencil state.
	public interface BackendFactory {
		/**
		 * Called only when the base pipeline has a depth-stencil state, and must write stencil
		 * fields into the given struct before pipeline creation.
		 */
		void configureStencil(DepthStencilState depthStencilState, VkPipelineDepthStencilStateCreateInfo depthStencil);

		/**
		 * After a successful creation exactly one of pipeline and depthlessPipeline is non-null;
		 * stencilPipeline is either null or the same handle.
		 */
		VulkanRenderPipeline create(
				VulkanDevice device,
				long stencilPipeline,
				long pipeline,
				long depthlessPipeline,
				long pipelineLayout,
				long descriptorSetLayout,
				LongList shaderModules,
				List<BindGroupLayout.UniformDescription> nativeUniforms
		);
	}

	/**
	 * Bundles the compiled frontend and backend with the layout handle and the engine resources
	 * reported by the stage compiler.
	 */
	public record CompiledPipeline(
			FrontendRenderPipeline frontend,
			VulkanRenderPipeline backend,
			long pipelineLayout,
			List<VkNativePipelineCompiler.EngineResource> engineResources
	) implements AutoCloseable {
		@Override
		public void close() {
			// Closing releases only the frontend; the backend and layout are not closed here.
			frontend.close();
		}
	}
}
