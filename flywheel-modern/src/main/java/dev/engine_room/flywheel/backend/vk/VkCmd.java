/*
 * Records dynamic viewport and scissor state and a global memory barrier into a command buffer.
 * Each call allocates its structs on the MemoryStack, which frees them when the try block ends,
 * after the command is recorded.
 */
package dev.engine_room.flywheel.backend.vk;

import static org.lwjgl.vulkan.VK10.vkCmdPipelineBarrier;
import static org.lwjgl.vulkan.VK10.vkCmdSetScissor;
import static org.lwjgl.vulkan.VK10.vkCmdSetViewport;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkMemoryBarrier;
import org.lwjgl.vulkan.VkRect2D;
import org.lwjgl.vulkan.VkViewport;

public final class VkCmd {
	private VkCmd() {
	}

	/** Sets the dynamic viewport (depth 0 to 1) and scissor to the whole w by h area. */
	public static void setViewportScissor(VkCommandBuffer commands, int width, int height) {
		try (var stack = MemoryStack.stackPush()) {
			// The viewport's x and y stay 0 from calloc, so it starts at the top-left corner.
			vkCmdSetViewport(commands, 0, VkViewport.calloc(1, stack).width(width).height(height).minDepth(0f).maxDepth(1f));
			var scissor = VkRect2D.calloc(1, stack);
			// The scissor offset stays (0, 0) from calloc.
			scissor.get(0).extent().set(width, height);
			vkCmdSetScissor(commands, 0, scissor);
		}
	}

	public static void memoryBarrier(VkCommandBuffer commands, int srcStages, int dstStages, int srcAccess, int dstAccess) {
		try (var stack = MemoryStack.stackPush()) {
			var barrier = VkMemoryBarrier.calloc(1, stack).sType$Default().srcAccessMask(srcAccess).dstAccessMask(dstAccess);
			// One global barrier with dependency flags 0 and no buffer or image barriers.
			vkCmdPipelineBarrier(commands, srcStages, dstStages, 0, barrier, null, null);
		}
	}
}
