/*
 * Probes the host's Vulkan device once, in a static initializer, and freezes the results in
 * constants. It chains the Vulkan 1.2, vertex-divisor and local-read feature structs so one
 * vkGetPhysicalDeviceFeatures2 call fills them all, and reads the device limits from its
 * properties. requireVertexInput then checks pipeline vertex input against those limits and
 * divisor flags, and checkPipelineResult turns a failed result into a BackendUnavailableException.
 * On a host that is not Vulkan every limit stays zero, so requireVertexInput rejects any input
 * that declares a binding or attribute.
 */
package dev.engine_room.flywheel.backend.vk;

import static org.lwjgl.vulkan.VK10.VK_SUCCESS;

import dev.engine_room.flywheel.backend.BackendUnavailableException;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK11;
import org.lwjgl.vulkan.VkPhysicalDeviceDynamicRenderingLocalReadFeaturesKHR;
import org.lwjgl.vulkan.VkPhysicalDeviceFeatures2;
import org.lwjgl.vulkan.VkPhysicalDeviceProperties;
import org.lwjgl.vulkan.VkPhysicalDeviceVertexAttributeDivisorFeaturesEXT;
import org.lwjgl.vulkan.VkPhysicalDeviceVulkan12Features;
import org.lwjgl.vulkan.VkPipelineVertexInputDivisorStateCreateInfoEXT;
import org.lwjgl.vulkan.VkPipelineVertexInputStateCreateInfo;

/**
 * What the host's Vulkan device can do: an extension counts only when the device was created with it,
 * and a feature only when the physical device supports it. All false on OpenGL hosts.
 */
public final class VkCaps {
	public static final boolean DYNAMIC_RENDERING_LOCAL_READ_NEGOTIATED;
	public static final boolean DRAW_INDIRECT_COUNT_NEGOTIATED;
	public static final boolean DRAW_INDIRECT_FIRST_INSTANCE_NEGOTIATED;
	public static final boolean MESH_SHADER_NEGOTIATED;
	/** Indirect draws whose count and first instances a culling compute pass writes. */
	public static final boolean GPU_INSTANCE_CULL;
	public static final long MAX_STORAGE_BUFFER_RANGE;
	private static final boolean DIVISOR;
	private static final boolean ZERO_DIVISOR;
	private static final int MAX_BINDINGS;
	private static final int MAX_ATTRIBUTES;

	static {
		// These defaults stand when the host is not Vulkan.
		boolean localRead = false, count = false, first = false, mesh = false, cull = false, divisor = false, zero = false;
		long range = 0;
		int bindings = 0, attributes = 0;
		if (VkContext.isVulkanHost()) {
			var device = VkContext.vkDevice();
			var caps = device.getCapabilities();
			try (var stack = MemoryStack.stackPush()) {
				var v12 = VkPhysicalDeviceVulkan12Features.calloc(stack).sType$Default();
				// The chain starts as features, then v12; the optional structs below are linked
				// behind v12.
				var features = VkPhysicalDeviceFeatures2.calloc(stack).sType$Default().pNext(v12.address());
				var divisorFeatures = VkPhysicalDeviceVertexAttributeDivisorFeaturesEXT.calloc(stack).sType$Default();
				var localReadFeatures = VkPhysicalDeviceDynamicRenderingLocalReadFeaturesKHR.calloc(stack).sType$Default();
				// This struct is linked only when the device was created with the extension;
				// unlinked, its flags stay zero from calloc and are never read.
				if (caps.VK_EXT_vertex_attribute_divisor) {
					v12.pNext(divisorFeatures.address());
				}
				if (caps.VK_KHR_dynamic_rendering_local_read) {
					// Inserts the local-read struct right after v12 and keeps whatever v12 pointed
					// to behind it, so with both extensions the chain is v12, local read, divisor.
					localReadFeatures.pNext(v12.pNext());
					v12.pNext(localReadFeatures.address());
				}
				VK11.vkGetPhysicalDeviceFeatures2(device.getPhysicalDevice(), features);
				var properties = VkPhysicalDeviceProperties.calloc(stack);
				VK11.vkGetPhysicalDeviceProperties(device.getPhysicalDevice(), properties);
				localRead = caps.VK_KHR_dynamic_rendering_local_read && localReadFeatures.dynamicRenderingLocalRead();
				// The core 1.2 feature or the KHR extension each count.
				count = v12.drawIndirectCount() || caps.VK_KHR_draw_indirect_count;
				first = features.features().drawIndirectFirstInstance();
				mesh = caps.VK_EXT_mesh_shader;
				// Culling needs GPU-written counts, first-instance offsets and multi-draw indirect
				// together.
				cull = count && first && features.features().multiDrawIndirect();
				divisor = caps.VK_EXT_vertex_attribute_divisor && divisorFeatures.vertexAttributeInstanceRateDivisor();
				zero = divisor && divisorFeatures.vertexAttributeInstanceRateZeroDivisor();
				// The limit is an unsigned 32-bit value; for example 0xFFFFFFFF becomes 4294967295
				// here, not -1.
				range = Integer.toUnsignedLong(properties.limits().maxStorageBufferRange());
				bindings = properties.limits().maxVertexInputBindings();
				attributes = properties.limits().maxVertexInputAttributes();
			}
		}
		DYNAMIC_RENDERING_LOCAL_READ_NEGOTIATED = localRead;
		DRAW_INDIRECT_COUNT_NEGOTIATED = count;
		DRAW_INDIRECT_FIRST_INSTANCE_NEGOTIATED = first;
		MESH_SHADER_NEGOTIATED = mesh;
		GPU_INSTANCE_CULL = cull;
		MAX_STORAGE_BUFFER_RANGE = range;
		DIVISOR = divisor;
		ZERO_DIVISOR = zero;
		MAX_BINDINGS = bindings;
		MAX_ATTRIBUTES = attributes;
	}

	private VkCaps() {
	}

	public static void checkPipelineResult(int result, String what) {
		if (result != VK_SUCCESS) {
			throw new BackendUnavailableException("Vulkan error " + result + " creating " + what);
		}
	}

	/** Rejects vertex input the device cannot take: too many bindings or attributes, or divisors it lacks. */
	public static void requireVertexInput(VkPipelineVertexInputStateCreateInfo input) {
		if (input.vertexBindingDescriptionCount() > MAX_BINDINGS || input.vertexAttributeDescriptionCount() > MAX_ATTRIBUTES) {
			throw new BackendUnavailableException("Vulkan vertex input exceeds the device's limits");
		}
		// With pNext 0 no divisors were requested. Otherwise the chained struct is read as divisor
		// state, so input must chain that struct and nothing else.
		if (input.pNext() == 0) {
			return;
		}
		var divisors = VkPipelineVertexInputDivisorStateCreateInfoEXT.create(input.pNext()).pVertexBindingDivisors();
		for (int i = 0; i < divisors.remaining(); i++) {
			int divisor = divisors.get(i).divisor();
			// For example, divisor 1 passes when divisors are supported, while divisor 0 also
			// needs zero-divisor support or it throws.
			if (!DIVISOR || divisor == 0 && !ZERO_DIVISOR) {
				throw new BackendUnavailableException("Vulkan device lacks vertex attribute divisor " + divisor);
			}
		}
	}
}
