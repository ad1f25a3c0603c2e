package dev.engine_room.flywheel.backend.engine.indirect;

import static org.lwjgl.vulkan.VK10.*;

import dev.engine_room.flywheel.backend.compile.OitInsertMode;
import dev.engine_room.flywheel.backend.vk.VkContext;
import dev.engine_room.flywheel.backend.vk.buffer.VkBuffer;

import org.lwjgl.system.MemoryStack;

/**
 * The storage of the Vulkan insert modes at one target size, laid out as
 * {@code flywheel:internal/mlab.glsl} reads it: per pixel a fragment count or list head,
 * {@link #LAYERS} 16-byte fragment slots per pixel, the uniforms
 * {@code uvec4(width, layers, node capacity, 0)} and the A-buffer's node counter.
 */
public final class VkMlabBuffers {
	public static final int LAYERS = 8;
	private final VkBuffer buf24;
	private final VkBuffer buf25;
	private final VkBuffer ubo;
	private final VkBuffer counter;
	public final int width;
	public final int height;

	public VkMlabBuffers(int width, int height) {
		this.width = width;
		this.height = height;
		long pixels = (long) width * height;
		int storage = VK_BUFFER_USAGE_STORAGE_BUFFER_BIT | VK_BUFFER_USAGE_TRANSFER_DST_BIT;
		buf24 = new VkBuffer(pixels * 4, storage);
		buf25 = new VkBuffer(pixels * LAYERS * 16, storage);
		ubo = new VkBuffer(16, VK_BUFFER_USAGE_UNIFORM_BUFFER_BIT | VK_BUFFER_USAGE_TRANSFER_DST_BIT);
		counter = new VkBuffer(4, storage);
	}

	/**
	 * Empties the lists (heads to -1 for the A-buffer, counts to 0) and the node counter and writes
	 * the uniforms, before the insert pass.
	 */
	public void reset(OitInsertMode mode) {
		var commands = VkContext.beginCommands();
		try (var stack = MemoryStack.stackPush()) {
			vkCmdFillBuffer(commands, buf24.vkBuffer(), 0, VK_WHOLE_SIZE, mode == OitInsertMode.ABUFFER ? -1 : 0);
			vkCmdFillBuffer(commands, counter.vkBuffer(), 0, VK_WHOLE_SIZE, 0);
			vkCmdUpdateBuffer(commands, ubo.vkBuffer(), 0, stack.ints(width, LAYERS, width * height * LAYERS, 0));
		}
		VkContext.submitCommands(commands);
	}

	public VkBuffer buf24() {
		return buf24;
	}

	public VkBuffer buf25() {
		return buf25;
	}

	public VkBuffer ubo() {
		return ubo;
	}

	public VkBuffer counter() {
		return counter;
	}

	public void delete() {
		buf24.delete();
		buf25.delete();
		ubo.delete();
		counter.delete();
	}
}
