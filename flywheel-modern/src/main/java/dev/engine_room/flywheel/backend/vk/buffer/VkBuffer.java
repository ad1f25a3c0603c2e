package dev.engine_room.flywheel.backend.vk.buffer;

/**
 * A Vulkan buffer of CrankShaft's: its handle and its size in bytes.
 */
public record VkBuffer(long vkBuffer, long sizeBytes) {
}
