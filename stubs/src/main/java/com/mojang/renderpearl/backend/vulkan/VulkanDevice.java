// Stand-in for renderpearl's VulkanDevice: the Vulkan backend's device (to be filled in).
package com.mojang.renderpearl.backend.vulkan;

public abstract class VulkanDevice implements com.mojang.renderpearl.backend.api.GpuDeviceBackend {
}
