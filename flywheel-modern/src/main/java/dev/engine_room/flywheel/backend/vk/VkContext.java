package dev.engine_room.flywheel.backend.vk;

import static org.lwjgl.vulkan.VK10.VK_FORMAT_D16_UNORM_S8_UINT;
import static org.lwjgl.vulkan.VK10.VK_FORMAT_D24_UNORM_S8_UINT;
import static org.lwjgl.vulkan.VK10.VK_FORMAT_D32_SFLOAT_S8_UINT;
import static org.lwjgl.vulkan.VK10.VK_FORMAT_S8_UINT;
import static org.lwjgl.vulkan.VK10.VK_FORMAT_UNDEFINED;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;
import com.mojang.renderpearl.backend.vulkan.VulkanConst;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuSampler;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuTextureView;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPass;
import com.mojang.renderpearl.frontend.FrontendGpuDevice;
import com.mojang.renderpearl.frontend.FrontendRenderPass;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.EXTDebugUtils;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkDebugUtilsLabelEXT;
import org.lwjgl.vulkan.VkDevice;

/** The host's Vulkan device, as renderpearl's Vulkan backend made it, and command recording on it. */
public final class VkContext {
	private static final List<Runnable> DEFERRED = new ArrayList<>();
	private static int recording;

	private VkContext() {
	}

	public static boolean isVulkanHost() {
		// On OpenGL hosts this is false. device() and vkDevice() cast without checking, so call
		// them only when it is true.
		return RenderSystem.getDevice() instanceof FrontendGpuDevice device && device.backend() instanceof VulkanDevice;
	}

	public static VulkanDevice device() {
		return (VulkanDevice) ((FrontendGpuDevice) RenderSystem.getDevice()).backend();
	}

	public static VkDevice vkDevice() {
		return device().vkDevice();
	}

	public static VulkanCommandEncoder encoder() {
		return device().createCommandEncoder();
	}

	/** The VkFormat of the main render target's depth. */
	public static int mainDepthFormat() {
		return VulkanConst.toVk(Minecraft.getInstance().gameRenderer.mainRenderTarget().getDepthTexture().getFormat());
	}

	/** The depth format itself when it has a stencil aspect, else VK_FORMAT_UNDEFINED. */
	public static int stencilFormat(int depthFormat) {
		return switch (depthFormat) {
			// S8_UINT is stencil-only but is returned as well, since it has a stencil aspect.
			case VK_FORMAT_S8_UINT, VK_FORMAT_D16_UNORM_S8_UINT, VK_FORMAT_D24_UNORM_S8_UINT, VK_FORMAT_D32_SFLOAT_S8_UINT -> depthFormat;
			default -> VK_FORMAT_UNDEFINED;
		};
	}

	/** The sampling view (the depth aspect alone for depth-stencil textures). */
	public static long imageView(GpuTextureView view) {
		return ((VulkanGpuTextureView) view).vkImageView();
	}

	public static long sampler(GpuSampler sampler) {
		return ((VulkanGpuSampler) sampler).vkSampler();
	}

	/** The backend pass an open render pass records through. */
	public static VulkanRenderPass renderPass(RenderPass pass) {
		return (VulkanRenderPass) ((FrontendRenderPass) pass).backend();
	}

	/** Begins a one-time command buffer that runs after everything the encoder recorded so far. */
	public static VkCommandBuffer beginCommands() {
		// Flushing first puts earlier encoder work ahead of this buffer in submission order.
		encoder().flush();
		// Counts buffers begun but not yet submitted; deferred destroys wait while this is above
		// 0.
		recording++;
		return device().beginCommands();
	}

	/** Submits the commands, waits for them, then destroys what was deferred meanwhile. */
	public static void submitCommands(VkCommandBuffer commands) {
		try {
			device().submitCommands(commands);
		} finally {
			// This decrements even when submission throws, so one failure cannot hold back later
			// destroys. Deferred destroys run only after a submission that succeeds.
			recording--;
		}
		runDeferred();
	}

	public static void pushLabel(VkCommandBuffer commands, String label) {
		if (debugUtils(commands)) {
			try (var stack = MemoryStack.stackPush()) {
				EXTDebugUtils.vkCmdBeginDebugUtilsLabelEXT(commands, VkDebugUtilsLabelEXT.calloc(stack).sType$Default().pLabelName(stack.UTF8(label)));
			}
		}
	}

	public static void popLabel(VkCommandBuffer commands) {
		if (debugUtils(commands)) {
			EXTDebugUtils.vkCmdEndDebugUtilsLabelEXT(commands);
		}
	}

	private static boolean debugUtils(VkCommandBuffer commands) {
		// Labels need VK_EXT_debug_utils on the instance; without it, push and pop do nothing.
		return commands.getDevice().getPhysicalDevice().getInstance().getCapabilities().VK_EXT_debug_utils;
	}

	/** Destroys at once when no recorded commands can still use the object, else after the next submission. */
	public static void deferDestroy(Runnable destroy) {
		DEFERRED.add(destroy);
		// An open render pass may still reference the object, so in that case destruction also
		// waits for the next submission.
		if (recording == 0 && encoder().currentRenderPass == null) {
			runDeferred();
		}
	}

	private static void runDeferred() {
		if (recording == 0) {
			// Copying and clearing first means a destroy that defers another object adds to a
			// fresh list, not the one being iterated.
			var pending = List.copyOf(DEFERRED);
			DEFERRED.clear();
			pending.forEach(Runnable::run);
		}
	}
}
