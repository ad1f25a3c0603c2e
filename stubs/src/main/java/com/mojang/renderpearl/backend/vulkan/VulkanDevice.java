// Stand-in for renderpearl's VulkanDevice: the Vulkan backend's device, a headless instance and logical device (offscreen images only) with one graphics queue, making its encoder, textures, buffers, samplers and pipelines.
package com.mojang.renderpearl.backend.vulkan;

import static org.lwjgl.system.MemoryStack.stackPush;
import static org.lwjgl.util.spvc.Spvc.*;
import static org.lwjgl.vulkan.VK10.*;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.device.DeviceInfo;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.api.BackendRenderPipeline;
import com.mojang.renderpearl.backend.api.GpuDeviceBackend;
import com.mojang.renderpearl.backend.api.SpvModule;
import com.mojang.renderpearl.frontend.FrontendRenderPipeline;
import com.mojang.renderpearl.frontend.shaders.GlslCompiler;
import com.mojang.renderpearl.util.ShaderCompileException;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.spvc.SpvcReflectedResource;
import org.lwjgl.vulkan.EXTVertexAttributeDivisor;
import org.lwjgl.vulkan.KHRDynamicRenderingLocalRead;
import org.lwjgl.vulkan.KHRPushDescriptor;
import org.lwjgl.vulkan.VK13;
import org.lwjgl.vulkan.VkApplicationInfo;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkCommandBufferAllocateInfo;
import org.lwjgl.vulkan.VkCommandBufferBeginInfo;
import org.lwjgl.vulkan.VkCommandPoolCreateInfo;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkDeviceCreateInfo;
import org.lwjgl.vulkan.VkDeviceQueueCreateInfo;
import org.lwjgl.vulkan.VkExtensionProperties;
import org.lwjgl.vulkan.VkInstance;
import org.lwjgl.vulkan.VkInstanceCreateInfo;
import org.lwjgl.vulkan.VkMemoryAllocateInfo;
import org.lwjgl.vulkan.VkMemoryBarrier;
import org.lwjgl.vulkan.VkMemoryRequirements;
import org.lwjgl.vulkan.VkPhysicalDevice;
import org.lwjgl.vulkan.VkPhysicalDeviceDynamicRenderingLocalReadFeaturesKHR;
import org.lwjgl.vulkan.VkPhysicalDeviceFeatures2;
import org.lwjgl.vulkan.VkPhysicalDeviceMemoryProperties;
import org.lwjgl.vulkan.VkPhysicalDeviceProperties;
import org.lwjgl.vulkan.VkPhysicalDeviceVertexAttributeDivisorFeaturesEXT;
import org.lwjgl.vulkan.VkPhysicalDeviceVulkan11Features;
import org.lwjgl.vulkan.VkPhysicalDeviceVulkan12Features;
import org.lwjgl.vulkan.VkPhysicalDeviceVulkan13Features;
import org.lwjgl.vulkan.VkQueue;
import org.lwjgl.vulkan.VkQueueFamilyProperties;
import org.lwjgl.vulkan.VkSubmitInfo;

public class VulkanDevice implements GpuDeviceBackend {
	/** The depth format pipelines are compiled for when they draw with a depth attachment (the game's render targets' one). */
	private static final GpuFormat DEPTH_FORMAT = GpuFormat.D32_FLOAT;

	private final VkInstance instance;
	private final VkDevice device;
	private final VkQueue queue;
	private final long commandPool;
	private final VkPhysicalDeviceMemoryProperties memoryProperties;
	private final boolean vertexDivisor;
	private final DeviceInfo deviceInfo;
	private final VulkanCommandEncoder encoder;
	private GlslCompiler compiler;

	private VulkanDevice(VkInstance instance, VkPhysicalDevice physical, int queueFamily) {
		this.instance = instance;
		try (var stack = stackPush()) {
			IntBuffer count = stack.mallocInt(1);
			vkEnumerateDeviceExtensionProperties(physical, (String) null, count, null);
			var properties = VkExtensionProperties.malloc(count.get(0), stack);
			vkEnumerateDeviceExtensionProperties(physical, (String) null, count, properties);
			Set<String> available = new HashSet<>();
			properties.forEach(extension -> available.add(extension.extensionNameString()));
			if (!available.contains(KHRPushDescriptor.VK_KHR_PUSH_DESCRIPTOR_EXTENSION_NAME)) {
				throw new IllegalStateException("The Vulkan device has no " + KHRPushDescriptor.VK_KHR_PUSH_DESCRIPTOR_EXTENSION_NAME);
			}
			vertexDivisor = available.contains(EXTVertexAttributeDivisor.VK_EXT_VERTEX_ATTRIBUTE_DIVISOR_EXTENSION_NAME);
			boolean localRead = available.contains(KHRDynamicRenderingLocalRead.VK_KHR_DYNAMIC_RENDERING_LOCAL_READ_EXTENSION_NAME);
			PointerBuffer extensions = stack.mallocPointer(3);
			extensions.put(stack.UTF8(KHRPushDescriptor.VK_KHR_PUSH_DESCRIPTOR_EXTENSION_NAME));
			if (vertexDivisor) {
				extensions.put(stack.UTF8(EXTVertexAttributeDivisor.VK_EXT_VERTEX_ATTRIBUTE_DIVISOR_EXTENSION_NAME));
			}
			if (localRead) {
				extensions.put(stack.UTF8(KHRDynamicRenderingLocalRead.VK_KHR_DYNAMIC_RENDERING_LOCAL_READ_EXTENSION_NAME));
			}
			extensions.flip();

			// Every feature the device has is turned on; dynamic rendering is the one this backend cannot do without.
			var features11 = VkPhysicalDeviceVulkan11Features.calloc(stack).sType$Default();
			var features12 = VkPhysicalDeviceVulkan12Features.calloc(stack).sType$Default();
			var features13 = VkPhysicalDeviceVulkan13Features.calloc(stack).sType$Default();
			var features = VkPhysicalDeviceFeatures2.calloc(stack).sType$Default().pNext(features11.address());
			features11.pNext(features12.address());
			features12.pNext(features13.address());
			if (vertexDivisor) {
				features13.pNext(VkPhysicalDeviceVertexAttributeDivisorFeaturesEXT.calloc(stack).sType$Default().address());
			}
			if (localRead) {
				features13.pNext(VkPhysicalDeviceDynamicRenderingLocalReadFeaturesKHR.calloc(stack).sType$Default().pNext(features13.pNext()).address());
			}
			VK13.vkGetPhysicalDeviceFeatures2(physical, features);
			if (!features13.dynamicRendering()) {
				throw new IllegalStateException("The Vulkan device has no dynamic rendering");
			}
			var queueInfo = VkDeviceQueueCreateInfo.calloc(1, stack).sType$Default()
					.queueFamilyIndex(queueFamily)
					.pQueuePriorities(stack.floats(1.0F));
			var createInfo = VkDeviceCreateInfo.calloc(stack).sType$Default()
					.pNext(features.address())
					.pQueueCreateInfos(queueInfo)
					.ppEnabledExtensionNames(extensions);
			PointerBuffer handle = stack.mallocPointer(1);
			check(vkCreateDevice(physical, createInfo, null, handle), "vkCreateDevice");
			device = new VkDevice(handle.get(0), physical, createInfo, VK13.VK_API_VERSION_1_3);
			vkGetDeviceQueue(device, queueFamily, 0, handle);
			queue = new VkQueue(handle.get(0), device);

			var longs = stack.mallocLong(1);
			check(vkCreateCommandPool(device, VkCommandPoolCreateInfo.calloc(stack).sType$Default()
					.flags(VK_COMMAND_POOL_CREATE_RESET_COMMAND_BUFFER_BIT)
					.queueFamilyIndex(queueFamily), null, longs), "vkCreateCommandPool");
			commandPool = longs.get(0);

			memoryProperties = VkPhysicalDeviceMemoryProperties.malloc();
			vkGetPhysicalDeviceMemoryProperties(physical, memoryProperties);
			var deviceProperties = VkPhysicalDeviceProperties.malloc(stack);
			vkGetPhysicalDeviceProperties(physical, deviceProperties);
			var limits = deviceProperties.limits();
			deviceInfo = new DeviceInfo(true, new DeviceInfo.Features(features11.shaderDrawParameters()),
					new DeviceInfo.HintsAndWorkarounds(false),
					new DeviceInfo.Limits(limits.maxColorAttachments(), (int) limits.minUniformBufferOffsetAlignment()));
		}
		encoder = new VulkanCommandEncoder(this);
	}

	/** A headless Vulkan 1.3 instance and a device on the first physical device with a graphics queue. */
	public static VulkanDevice create() {
		try (var stack = stackPush()) {
			var app = VkApplicationInfo.calloc(stack).sType$Default()
					.pApplicationName(stack.UTF8("renderpearl"))
					.pEngineName(stack.UTF8("renderpearl"))
					.apiVersion(VK13.VK_API_VERSION_1_3);
			var createInfo = VkInstanceCreateInfo.calloc(stack).sType$Default().pApplicationInfo(app);
			PointerBuffer handle = stack.mallocPointer(1);
			check(vkCreateInstance(createInfo, null, handle), "vkCreateInstance");
			var instance = new VkInstance(handle.get(0), createInfo);
			IntBuffer count = stack.mallocInt(1);
			vkEnumeratePhysicalDevices(instance, count, null);
			PointerBuffer devices = stack.mallocPointer(count.get(0));
			vkEnumeratePhysicalDevices(instance, count, devices);
			for (int i = 0; i < devices.capacity(); i++) {
				var physical = new VkPhysicalDevice(devices.get(i), instance);
				vkGetPhysicalDeviceQueueFamilyProperties(physical, count, null);
				var families = VkQueueFamilyProperties.malloc(count.get(0), stack);
				vkGetPhysicalDeviceQueueFamilyProperties(physical, count, families);
				for (int family = 0; family < families.capacity(); family++) {
					if ((families.get(family).queueFlags() & VK_QUEUE_GRAPHICS_BIT) != 0) {
						return new VulkanDevice(instance, physical, family);
					}
				}
			}
			vkDestroyInstance(instance, null);
			throw new IllegalStateException("No Vulkan device has a graphics queue");
		}
	}

	public VkDevice vkDevice() {
		return device;
	}

	/** Whether VK_EXT_vertex_attribute_divisor is on (instanced bindings stepping every n instances). */
	boolean hasVertexDivisor() {
		return vertexDivisor;
	}

	/** The encoder all of the device's commands are recorded on. */
	@Override
	public VulkanCommandEncoder createCommandEncoder() {
		return encoder;
	}

	@Override
	public GpuTexture createTexture(String label, int usage, GpuFormat format, int width, int height, int layers, int mips) {
		return new VulkanGpuTexture(this, usage, label, format, width, height, layers, mips);
	}

	@Override
	public GpuTextureView createTextureView(GpuTexture texture) {
		var vulkan = (VulkanGpuTexture) texture;
		return new VulkanGpuTextureView(vulkan, 0, vulkan.mips());
	}

	@Override
	public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
		return new VulkanGpuBuffer(this, label.get(), size);
	}

	@Override
	public GpuSampler createSampler(boolean repeat, FilterMode filter, boolean mipmaps) {
		return new VulkanGpuSampler(this, repeat, filter, mipmaps);
	}

	/**
	 * Compiles the pipeline's GLSL to SPIR-V, numbers each uniform by its place in the bind groups
	 * (set 0, pushed per draw), binds the vertex shader's inputs to the vertex formats' elements by
	 * name, and builds the Vulkan pipelines for dynamic rendering into its colour targets.
	 */
	@Override
	public CompiledRenderPipeline compilePipeline(RenderPipeline pipeline, ShaderSource source) {
		if (compiler == null) {
			compiler = new GlslCompiler(deviceInfo.isZZeroToOne(), deviceInfo.features().shaderDrawParameters());
		}
		String label = pipeline.getLocation().toString();
		var uniforms = new ArrayList<BindGroupLayout.UniformDescription>();
		BindGroupLayout.flattenUniforms(pipeline.getBindGroupLayouts()).forEach(uniforms::add);
		Object2IntMap<String> indices = new Object2IntOpenHashMap<>();
		indices.defaultReturnValue(-1);
		for (int i = 0; i < uniforms.size(); i++) {
			indices.put(uniforms.get(i).name(), i);
		}
		var modules = new EnumMap<ShaderType, SpvModule>(ShaderType.class);
		try {
			var texelFormats = new HashMap<String, GpuFormat>();
			for (var entry : pipeline.getShaders().entrySet()) {
				String glsl = source.getShader(entry.getValue(), entry.getKey());
				if (glsl == null) {
					throw new IllegalStateException("No " + entry.getKey() + " shader " + entry.getValue() + " for " + label);
				}
				var module = compiler.compileToSpv(entry.getValue().toString(), glsl, entry.getKey(), pipeline.getShaderDefines(), source);
				modules.put(entry.getKey(), module);
				bindUniforms(label, module, indices, texelFormats);
			}
			var buffers = new ArrayList<BackendRenderPipeline.CreateInfo.VertexBuffer>();
			var attributes = new ArrayList<BackendRenderPipeline.CreateInfo.AttribBinding>();
			var vertex = modules.get(ShaderType.VERTEX);
			if (vertex != null) {
				var locations = new HashMap<String, Integer>();
				vertex.reflect().inputs().forEach(input -> locations.put(input.name(), input.location()));
				var formats = pipeline.getVertexFormatBindings();
				for (int slot = 0; slot < formats.size(); slot++) {
					var format = formats.get(slot);
					if (format == null) {
						continue;
					}
					buffers.add(new BackendRenderPipeline.CreateInfo.VertexBuffer(slot, format.getVertexSize(), format.getStepRate()));
					for (var element : format.getElements()) {
						Integer location = locations.get(element.name());
						if (location != null) {
							attributes.add(new BackendRenderPipeline.CreateInfo.AttribBinding(slot, location, element.offset(), element.format()));
						}
					}
				}
			}
			var info = new BackendRenderPipeline.CreateInfo(label, modules, buffers, attributes, uniforms, texelFormats,
					pipeline.getPrimitiveTopology(), pipeline.getPolygonMode(), pipeline.isCull(), pipeline.getDepthStencilState(),
					pipeline.getColorTargetStates(), DEPTH_FORMAT, null, pipeline.pushConstantSize());
			var compiled = VulkanRenderPipeline.compile(this, info);
			return new FrontendRenderPipeline(label, compiled, pipeline.getVertexFormatBindings(), indices, uniforms,
					pipeline.getColorTargetStates(), pipeline.wantsDepthTexture(), pipeline.pushConstantSize());
		} catch (ShaderCompileException e) {
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			modules.values().forEach(SpvModule::close);
		}
	}

	/**
	 * Rewrites the module's descriptor decorations in place: each resource (uniform block, sampler,
	 * texel buffer) goes to set 0 at its uniform's index, and must be declared; a texel buffer's
	 * format follows its sampled type (32-bit, one component).
	 */
	private static void bindUniforms(String label, SpvModule module, Object2IntMap<String> indices, Map<String, GpuFormat> texelFormats)
			throws ShaderCompileException {
		long context = 0;
		try (MemoryStack stack = stackPush()) {
			PointerBuffer out = stack.callocPointer(1);
			spvcCheck(spvc_context_create(out), 0);
			context = out.get(0);
			IntBuffer words = module.spv().asIntBuffer();
			spvcCheck(spvc_context_parse_spirv(context, words, words.remaining(), out), context);
			long parsed = out.get(0);
			spvcCheck(spvc_context_create_compiler(context, SPVC_BACKEND_NONE, parsed, SPVC_CAPTURE_MODE_COPY, out), context);
			long compiler = out.get(0);
			spvcCheck(spvc_compiler_create_shader_resources(compiler, out), context);
			long resources = out.get(0);
			PointerBuffer count = stack.callocPointer(1);
			IntBuffer offset = stack.callocInt(1);
			for (int type : new int[] {SPVC_RESOURCE_TYPE_UNIFORM_BUFFER, SPVC_RESOURCE_TYPE_STORAGE_BUFFER, SPVC_RESOURCE_TYPE_SAMPLED_IMAGE,
					SPVC_RESOURCE_TYPE_SEPARATE_IMAGE, SPVC_RESOURCE_TYPE_STORAGE_IMAGE, SPVC_RESOURCE_TYPE_SEPARATE_SAMPLERS}) {
				spvcCheck(spvc_resources_get_resource_list_for_type(resources, type, out, count), context);
				if (count.get(0) == 0) {
					continue;
				}
				var list = SpvcReflectedResource.create(out.get(0), (int) count.get(0));
				for (var resource : list) {
					String name = resource.nameString();
					int index = indices.getInt(name);
					if (index < 0) {
						throw new ShaderCompileException(label + " uses uniform " + name + ", which its bind groups do not declare");
					}
					for (int decoration : new int[] {33, 34}) { // 33 = Binding, 34 = DescriptorSet
						if (!spvc_compiler_get_binary_offset_for_decoration(compiler, resource.id(), decoration, offset)) {
							throw new ShaderCompileException(label + ": uniform " + name + " has no decoration " + decoration);
						}
						words.put(offset.get(0), decoration == 33 ? index : 0);
					}
					long typeHandle = spvc_compiler_get_type_handle(compiler, resource.type_id());
					boolean image = type == SPVC_RESOURCE_TYPE_SAMPLED_IMAGE || type == SPVC_RESOURCE_TYPE_SEPARATE_IMAGE;
					if (image && spvc_type_get_image_dimension(typeHandle) == 5) { // 5 = Buffer: a texel buffer
						int sampled = spvc_type_get_basetype(spvc_compiler_get_type_handle(compiler, spvc_type_get_image_sampled_type(typeHandle)));
						texelFormats.put(name, sampled == SPVC_BASETYPE_INT32 ? GpuFormat.R32_SINT
								: sampled == SPVC_BASETYPE_UINT32 ? GpuFormat.R32_UINT : GpuFormat.R32_FLOAT);
					}
				}
			}
		} finally {
			if (context != 0) {
				spvc_context_destroy(context);
			}
		}
	}

	private static void spvcCheck(int result, long context) throws ShaderCompileException {
		if (result != SPVC_SUCCESS) {
			throw new ShaderCompileException("SPIR-V reflection failed (" + result + ")"
					+ (context != 0 ? ": " + spvc_context_get_last_error_string(context) : ""));
		}
	}

	@Override
	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	/** Begins a one-time command buffer, first waiting for earlier work's memory writes. */
	public VkCommandBuffer beginCommands() {
		try (var stack = stackPush()) {
			PointerBuffer handle = stack.mallocPointer(1);
			check(vkAllocateCommandBuffers(device, VkCommandBufferAllocateInfo.calloc(stack).sType$Default()
					.commandPool(commandPool)
					.level(VK_COMMAND_BUFFER_LEVEL_PRIMARY)
					.commandBufferCount(1), handle), "vkAllocateCommandBuffers");
			var commands = new VkCommandBuffer(handle.get(0), device);
			check(vkBeginCommandBuffer(commands, VkCommandBufferBeginInfo.calloc(stack).sType$Default()
					.flags(VK_COMMAND_BUFFER_USAGE_ONE_TIME_SUBMIT_BIT)), "vkBeginCommandBuffer");
			barrier(commands);
			return commands;
		}
	}

	/** Ends the command buffer, submits it, waits until the queue has run it (its writes visible to the host) and frees it. */
	public void submitCommands(VkCommandBuffer commands) {
		try (var stack = stackPush()) {
			barrier(commands);
			check(vkEndCommandBuffer(commands), "vkEndCommandBuffer");
			check(vkQueueSubmit(queue, VkSubmitInfo.calloc(stack).sType$Default().pCommandBuffers(stack.pointers(commands)), VK_NULL_HANDLE),
					"vkQueueSubmit");
			check(vkQueueWaitIdle(queue), "vkQueueWaitIdle");
			vkFreeCommandBuffers(device, commandPool, commands);
		}
	}

	/** Signals the fence once the work submitted so far has run. */
	void signal(long fence) {
		check(vkQueueSubmit(queue, (VkSubmitInfo.Buffer) null, fence), "vkQueueSubmit");
	}

	/** Makes every earlier memory write visible to every later command and to the host. */
	static void barrier(VkCommandBuffer commands) {
		try (var stack = stackPush()) {
			var memory = VkMemoryBarrier.calloc(1, stack).sType$Default()
					.srcAccessMask(VK_ACCESS_MEMORY_WRITE_BIT)
					.dstAccessMask(VK_ACCESS_MEMORY_READ_BIT | VK_ACCESS_MEMORY_WRITE_BIT | VK_ACCESS_HOST_READ_BIT | VK_ACCESS_HOST_WRITE_BIT);
			vkCmdPipelineBarrier(commands, VK_PIPELINE_STAGE_ALL_COMMANDS_BIT, VK_PIPELINE_STAGE_ALL_COMMANDS_BIT | VK_PIPELINE_STAGE_HOST_BIT,
					0, memory, null, null);
		}
	}

	/** Allocates memory for the requirements, of a type with the wanted properties if there is one. */
	long allocate(VkMemoryRequirements requirements, int properties) {
		int type = -1;
		for (int i = 0; i < memoryProperties.memoryTypeCount() && type < 0; i++) {
			if ((requirements.memoryTypeBits() & 1 << i) != 0 && (memoryProperties.memoryTypes(i).propertyFlags() & properties) == properties) {
				type = i;
			}
		}
		if (type < 0) {
			throw new IllegalStateException("No Vulkan memory type with properties " + properties);
		}
		try (var stack = stackPush()) {
			var handle = stack.mallocLong(1);
			check(vkAllocateMemory(device, VkMemoryAllocateInfo.calloc(stack).sType$Default()
					.allocationSize(requirements.size())
					.memoryTypeIndex(type), null, handle), "vkAllocateMemory");
			return handle.get(0);
		}
	}

	static void check(int result, String operation) {
		if (result != VK_SUCCESS) {
			throw new IllegalStateException("Vulkan error " + result + " in " + operation);
		}
	}

	@Override
	public void close() {
		encoder.flush();
		vkDeviceWaitIdle(device);
		if (compiler != null) {
			compiler.close();
		}
		vkDestroyCommandPool(device, commandPool, null);
		vkDestroyDevice(device, null);
		vkDestroyInstance(instance, null);
		memoryProperties.free();
	}
}
