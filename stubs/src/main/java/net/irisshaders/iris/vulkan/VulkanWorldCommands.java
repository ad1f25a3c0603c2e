// Stand-in for Iris's VulkanWorldCommands: an Iris pass on Vulkan: dynamic rendering begun by the game's Vulkan encoder into the pass's targets, Iris pipelines bound and their resources pushed into its command buffer before each draw.
package net.irisshaders.iris.vulkan;

import static org.lwjgl.vulkan.VK10.*;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.*;
import com.mojang.renderpearl.api.commands.*;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.vulkan.*;
import com.mojang.renderpearl.frontend.FrontendGpuDevice;

import java.util.*;

import net.irisshaders.iris.backend.*;
import net.irisshaders.iris.pipeline.transform.WorldShaderTransformer;

import org.joml.Vector2i;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.*;

public class VulkanWorldCommands implements IrisRenderPass, WorldPassCommands {
	private final VulkanRenderPass pass;
	private final VkCommandBuffer command;
	private final List<Long> texelViews = new ArrayList<>();
	private VulkanGraphicsPipeline pipeline;

	/** Begins rendering into the targets (depth may be null) over the size. */
	public VulkanWorldCommands(String name, List<GpuTextureView> colors, GpuTextureView depth, Vector2i size) {
		var descriptor = RenderPassDescriptor.builder(() -> name).withRenderArea(new RenderPass.RenderArea(0, 0, size.x, size.y));
		colors.forEach(descriptor::withColorAttachment);
		if (depth != null) {
			descriptor.withDepthAttachment(depth);
		}
		pass = (VulkanRenderPass) device().createCommandEncoder().createRenderPass(descriptor.build());
		command = pass.commandBuffer;
	}

	/** The game's Vulkan device. */
	public static VulkanDevice device() {
		return (VulkanDevice) ((FrontendGpuDevice) RenderSystem.getDevice()).backend();
	}

	/** A command buffer of its own, begun after what the game recorded so far has run. */
	public static VkCommandBuffer begin() {
		device().createCommandEncoder().flush();
		return device().beginCommands();
	}

	static void check(int result, String operation) {
		if (result != VK_SUCCESS) {
			throw new IllegalStateException("Vulkan error " + result + " in " + operation);
		}
	}

	/** Binds the pipeline, its zeroed fallback vertices, and pushes its resources. */
	@Override
	public void bindPipeline(GraphicsPipeline pipeline) {
		this.pipeline = (VulkanGraphicsPipeline) pipeline;
		vkCmdBindPipeline(command, VK_PIPELINE_BIND_POINT_GRAPHICS, this.pipeline.handle());
		var world = this.pipeline.world();
		if (world.zeroVertices() != null) {
			vkCmdBindVertexBuffers(command, WorldShaderTransformer.fallbackVertexBinding(world.vertexFormats()),
					new long[] {((VulkanGpuBuffer) world.zeroVertices()).vkBuffer()}, new long[] {0});
		}
		push();
	}

	private void push() {
		pipeline.library().push(command, VK_PIPELINE_BIND_POINT_GRAPHICS, pipeline.layout());
	}

	@Override
	public void setVertexBuffer(int slot, GpuBufferSlice buffer) {
		vkCmdBindVertexBuffers(command, slot, new long[] {((VulkanGpuBuffer) buffer.buffer()).vkBuffer()}, new long[] {buffer.offset()});
	}

	@Override
	public void setIndexBuffer(GpuBuffer buffer, IndexType type) {
		vkCmdBindIndexBuffer(command, ((VulkanGpuBuffer) buffer).vkBuffer(), 0, type == IndexType.INT ? VK_INDEX_TYPE_UINT32 : VK_INDEX_TYPE_UINT16);
	}

	@Override
	public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int baseInstance) {
		push();
		vkCmdDrawIndexed(command, indexCount, instanceCount, firstIndex, baseVertex, baseInstance);
	}

	@Override
	public void drawIndexedIndirect(GpuBufferSlice commands, int count) {
		push();
		vkCmdDrawIndexedIndirect(command, ((VulkanGpuBuffer) commands.buffer()).vkBuffer(), commands.offset(), count, 20);
	}

	@Override
	public void setViewport(int x, int y, int width, int height) {
		try (var stack = MemoryStack.stackPush()) {
			vkCmdSetViewport(command, 0, VkViewport.calloc(1, stack).x(x).y(y).width(width).height(height).minDepth(0.0F).maxDepth(1.0F));
			var scissor = VkRect2D.calloc(1, stack);
			scissor.get(0).offset().set(x, y);
			scissor.get(0).extent().set(width, height);
			vkCmdSetScissor(command, 0, scissor);
		}
	}

	/** A VkBufferView of the slice, destroyed once the pass has run. */
	@Override
	public long getTexelBufferView(GpuBufferSlice slice, GpuFormat format) {
		try (var stack = MemoryStack.stackPush()) {
			var handle = stack.mallocLong(1);
			check(vkCreateBufferView(device().vkDevice(), VkBufferViewCreateInfo.calloc(stack).sType$Default().buffer(((VulkanGpuBuffer) slice.buffer()).vkBuffer())
					.format(VulkanConst.toVk(format)).offset(slice.offset()).range(slice.length()), null, handle), "vkCreateBufferView");
			texelViews.add(handle.get(0));
			return handle.get(0);
		}
	}

	/** Ends rendering and runs the pass. */
	@Override
	public void close() {
		pass.close();
		texelViews.forEach(view -> vkDestroyBufferView(device().vkDevice(), view, null));
	}
}
