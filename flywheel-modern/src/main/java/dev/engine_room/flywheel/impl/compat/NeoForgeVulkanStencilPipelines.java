/*
 * Builds stencil variants of a native Vulkan pipeline for two packed depth-stencil formats. begin
 * opens a per-thread Compilation that cannot nest. create builds one pipeline for each format the
 * physical device supports as an attachment, and reuse hands one back for a D32 depth-stencil
 * request. retain passes both handles to the pipeline object, and close ends the compilation,
 * destroying the handles unless retain took them.
 */
package dev.engine_room.flywheel.impl.compat;

import com.mojang.renderpearl.backend.vulkan.VulkanDevice;

import dev.engine_room.flywheel.impl.extension.VulkanStencilPipelineAccess;

import java.nio.LongBuffer;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkAllocationCallbacks;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkFormatProperties;
import org.lwjgl.vulkan.VkGraphicsPipelineCreateInfo;
import org.lwjgl.vulkan.VkPipelineRenderingCreateInfoKHR;

public final class NeoForgeVulkanStencilPipelines {
	private static final ThreadLocal<Compilation> COMPILING = new ThreadLocal<>();

	private NeoForgeVulkanStencilPipelines() {
	}

	/**
	 * Throws if this thread already has an open compilation; the caller must close it to clear the
	 * thread-local.
	 */
	public static Compilation begin(VulkanDevice device) {
		if (COMPILING.get() != null) {
			throw new IllegalStateException("Native Vulkan pipeline compilation cannot nest");
		}
		Compilation compilation = new Compilation(device.vkDevice());
		COMPILING.set(compilation);
		return compilation;
	}

	public static Compilation compiling() {
		return COMPILING.get();
	}

	public static final class Compilation implements AutoCloseable {
		private final VkDevice device;
		private long d24;
		private long d32;
		private boolean created;
		private boolean retained;

		private Compilation(VkDevice device) {
			this.device = device;
		}

		/**
		 * Returns false before create has run, for any format but D32_S8, or when no handle
		 * exists. It prefers the D32 pipeline and otherwise the D24 one, writing it at the
		 * buffer's position without advancing it.
		 */
		public boolean reuse(VkGraphicsPipelineCreateInfo.Buffer info, LongBuffer output) {
			if (!created) {
				return false;
			}
			VkPipelineRenderingCreateInfoKHR rendering = VkPipelineRenderingCreateInfoKHR.create(info.get(0).pNext());
			if (rendering.depthAttachmentFormat() == VK12.VK_FORMAT_D32_SFLOAT_S8_UINT
					&& rendering.stencilAttachmentFormat() == VK12.VK_FORMAT_D32_SFLOAT_S8_UINT) {
				long handle = d32 != 0 ? d32 : d24;
				if (handle == 0) {
					return false;
				}
				output.put(output.position(), handle);
				return true;
			}
			return false;
		}

		public void create(long cache, VkGraphicsPipelineCreateInfo.Buffer info, @Nullable VkAllocationCallbacks allocator) {
			// Runs once per compilation, even if the first attempt threw.
			if (created) {
				return;
			}
			created = true;
			VkPipelineRenderingCreateInfoKHR rendering = VkPipelineRenderingCreateInfoKHR.create(info.get(0).pNext());
			int depth = rendering.depthAttachmentFormat();
			int stencil = rendering.stencilAttachmentFormat();
			// The shared create info is edited in place for each format, so the finally block
			// restores the caller's formats even when creation fails.
			try (MemoryStack stack = MemoryStack.stackPush()) {
				VkFormatProperties properties = VkFormatProperties.calloc(stack);
				LongBuffer output = stack.mallocLong(1);
				// A format is built only if optimal tiling supports depth-stencil attachments; an
				// unsupported format leaves its handle at 0.
				VK12.vkGetPhysicalDeviceFormatProperties(device.getPhysicalDevice(), VK12.VK_FORMAT_D24_UNORM_S8_UINT, properties);
				if ((properties.optimalTilingFeatures() & VK12.VK_FORMAT_FEATURE_DEPTH_STENCIL_ATTACHMENT_BIT) != 0) {
					d24 = create(cache, info, allocator, rendering, output, VK12.VK_FORMAT_D24_UNORM_S8_UINT);
				}
				VK12.vkGetPhysicalDeviceFormatProperties(device.getPhysicalDevice(), VK12.VK_FORMAT_D32_SFLOAT_S8_UINT, properties);
				if ((properties.optimalTilingFeatures() & VK12.VK_FORMAT_FEATURE_DEPTH_STENCIL_ATTACHMENT_BIT) != 0) {
					d32 = create(cache, info, allocator, rendering, output, VK12.VK_FORMAT_D32_SFLOAT_S8_UINT);
				}
			} finally {
				rendering.depthAttachmentFormat(depth).stencilAttachmentFormat(stencil);
			}
		}

		private long create(long cache, VkGraphicsPipelineCreateInfo.Buffer info, @Nullable VkAllocationCallbacks allocator, VkPipelineRenderingCreateInfoKHR rendering, LongBuffer output, int format) {
			rendering.depthAttachmentFormat(format).stencilAttachmentFormat(format);
			// Cleared first so a leftover handle from a failed call can be told apart from none
			// and destroyed before throwing.
			output.put(0, VK12.VK_NULL_HANDLE);
			int result = VK12.vkCreateGraphicsPipelines(device, cache, info, allocator, output);
			if (result != VK12.VK_SUCCESS) {
				long partial = output.get(0);
				if (partial != VK12.VK_NULL_HANDLE) {
					VK12.vkDestroyPipeline(device, partial, allocator);
				}
				throw new IllegalStateException("Vulkan error " + result + " creating native stencil format " + format);
			}
			return output.get(0);
		}

		/**
		 * Hands over both handles, with 0 for formats not built, so close no longer destroys them.
		 */
		public void retain(VulkanStencilPipelineAccess pipeline, int preferredFormat) {
			pipeline.flywheel$stencilPipelines(d24, d32, preferredFormat);
			retained = true;
		}

		@Override
		public void close() {
			// Clears the thread-local first so a new begin is allowed; a D24 handle built before a
			// D32 failure is also destroyed here when not retained.
			COMPILING.remove();
			if (!retained) {
				if (d24 != 0) {
					VK12.vkDestroyPipeline(device, d24, null);
				}
				if (d32 != 0) {
					VK12.vkDestroyPipeline(device, d32, null);
				}
			}
		}
	}
}
