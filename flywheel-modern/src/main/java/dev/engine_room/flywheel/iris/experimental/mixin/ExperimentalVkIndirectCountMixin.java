/*
 * Gives Iris's Vulkan world commands indexed indirect draws, which go straight onto the command
 * buffer they wrap. Both methods turn each GpuBufferSlice into its Vulkan buffer handle and byte
 * offset. The cast fails for a buffer that is not a VulkanGpuBuffer. The count variant uses a
 * Vulkan 1.2 command, which the terrain dispatcher gate checks through the negotiated
 * indirect-count capability.
 */
package dev.engine_room.flywheel.iris.experimental.mixin;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuBuffer;

import dev.engine_room.flywheel.iris.experimental.IndirectCommands;

import net.irisshaders.iris.vulkan.VulkanWorldCommands;

import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Iris's Vulkan world commands gain indexed draw-indirect and draw-indirect-count commands on the
 * command buffer they wrap.
 */
@Mixin(VulkanWorldCommands.class)
abstract class ExperimentalVkIndirectCountMixin implements IndirectCommands {
    /**
     * Both draws are recorded here, so they must be called while this buffer is recording.
     */
    @Shadow
    @Final
    private VkCommandBuffer command;

    @Override
    public void flywheel$drawIndexedIndirect(GpuBufferSlice commands, int count, int stride) {
        // Here the caller supplies both the draw count and the byte stride between commands.
        VK10.vkCmdDrawIndexedIndirect(command, ((VulkanGpuBuffer) commands.buffer()).vkBuffer(), commands.offset(), count, stride);
    }

    /**
     * The draw count is read on the GPU from countBuffer and capped at maximum.
     */
    @Override
    public void flywheel$drawIndexedIndirectCount(GpuBufferSlice commands, GpuBufferSlice countBuffer, int maximum) {
        // Stride of one tightly packed indexed indirect command (five 32-bit values).
        VK12.vkCmdDrawIndexedIndirectCount(
                command,
                ((VulkanGpuBuffer) commands.buffer()).vkBuffer(), commands.offset(),
                ((VulkanGpuBuffer) countBuffer.buffer()).vkBuffer(), countBuffer.offset(),
                maximum,
                20);
    }

}
