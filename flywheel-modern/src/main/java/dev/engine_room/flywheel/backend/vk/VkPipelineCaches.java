package dev.engine_room.flywheel.backend.vk;

import static org.lwjgl.vulkan.VK10.vkCreatePipelineCache;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkPipelineCacheCreateInfo;

/** The pipeline cache every Flywheel pipeline is created through; it lives as long as the device. */
public final class VkPipelineCaches {
	private static long handle;

	private VkPipelineCaches() {
	}

	public static void initialize() {
		// A second call keeps the existing cache.
		if (handle != 0) {
			return;
		}
		try (var stack = MemoryStack.stackPush()) {
			var out = stack.mallocLong(1);
			VkCaps.checkPipelineResult(vkCreatePipelineCache(VkContext.vkDevice(), VkPipelineCacheCreateInfo.calloc(stack).sType$Default(), null, out), "pipeline cache");
			handle = out.get(0);
		}
	}

	/**
	 * This is 0 until initialize() succeeds; a pipeline created with a null cache uses none.
	 */
	public static long handle() {
		return handle;
	}
}
