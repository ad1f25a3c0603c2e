package dev.engine_room.flywheel.backend.engine.indirect;

import dev.engine_room.flywheel.backend.vk.buffer.VkBuffer;

/**
 * The storage of the Vulkan insert modes, bound at the MLAB and A-buffer bindings: per pixel a
 * fragment count or list head, the fragment slots, the uniforms and the A-buffer's node counter.
 */
public record VkMlabBuffers(VkBuffer heads, VkBuffer fragments, VkBuffer ubo, VkBuffer counter) {
}
