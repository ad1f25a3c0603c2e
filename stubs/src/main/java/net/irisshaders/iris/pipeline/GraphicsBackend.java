// Stand-in for Iris's GraphicsBackend: which device the game renders with.
package net.irisshaders.iris.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.frontend.FrontendGpuDevice;

public final class GraphicsBackend {
	private GraphicsBackend() {
	}

	/** Whether the game's device is the Vulkan backend (else OpenGL). */
	public static boolean isVulkan() {
		return RenderSystem.getDevice() instanceof FrontendGpuDevice device && device.backend() instanceof VulkanDevice;
	}
}
